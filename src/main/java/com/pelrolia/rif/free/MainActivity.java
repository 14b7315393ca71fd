/*
 * Extends the shared main activity with a banner ad and an interstitial ad. onCreate finds the
 * views, sets the ad listeners and builds the one AdRequest that every load reuses. onStart queues
 * loads for any ad not yet received, and onStop cancels any that are still pending. Until an ad
 * first loads, each failed load is retried through one Handler a minute later, and the banner slot
 * shows a fallback image meanwhile. gameOver shows the interstitial if it is loaded and otherwise
 * opens InterstitialAdActivity.
 */
package com.pelrolia.rif.free;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelrolia.rif.game.Player;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends com.pelrolia.rif.MainActivity {
    private AdView mBanner;
    private ImageView mRifBanner;
    private com.google.android.gms.ads.InterstitialAd mInterstitial;
    private AdRequest mAdRequest;

    /**
     * Opens the store details page of the premium package through an ACTION_VIEW intent with a
     * market: URI.
     */
    private class RifBannerClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent marketIntent = new Intent("android.intent.action.VIEW", 
                    Uri.parse("market://details?id=com.pelrolia.rif.premium"));
        
            startActivity(marketIntent);
        }
    }

    /**
     * Each flag is set by the first successful load and never reset here, so afterwards onStart
     * skips that ad and later failures schedule no retry.
     */
    private boolean mBannerAdReceived = false;
    private boolean mInterstitialAdReceived = false;

    /**
     * One runnable per ad kind lets the handler cancel or reschedule a banner retry without
     * touching a pending interstitial retry. Both read mAdRequest, which onCreate builds before
     * onStart can post them.
     */
    private class AdRefreshRunnable implements Runnable {
        private final boolean mIsBanner;
        AdRefreshRunnable(boolean isBanner) {
            mIsBanner = isBanner;
        }

        public void run() {
            if (mIsBanner) {
                mBanner.loadAd(mAdRequest);
            } else {
                mInterstitial.loadAd(mAdRequest);
            }
        }
    }

    private final Handler mRefreshHandler = new Handler();
    private final Runnable mBannerRefresh = new AdRefreshRunnable(true);
    private final Runnable mInterstitialRefresh = new AdRefreshRunnable(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        mBanner = (AdView) findViewById(com.pelrolia.rif.R.id.adView);
        mRifBanner = (ImageView) findViewById(com.pelrolia.rif.R.id.rifBanner);
        mInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitial.setAdUnitId(getString(com.pelrolia.rif.R.string.interstitial_ad_unit_id));

        // A banner load shows the ad and hides the fallback image, while failures are handled only
        // before the first success.
        mBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mBannerAdReceived = true;
                mRifBanner.setVisibility(View.GONE);
                mBanner.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!mBannerAdReceived) {
                    mBanner.setVisibility(View.GONE);
                    mRifBanner.setVisibility(View.VISIBLE);
                    // A network error leaves the fallback image with no click action, and any
                    // other error makes it open the premium store page.
                    if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        mRifBanner.setOnClickListener(null);
                    } else {
                        mRifBanner.setOnClickListener(new RifBannerClickListener());
                    }

                    // Refresh in 1 minute.
                    mRefreshHandler.removeCallbacks(mBannerRefresh);
                    // The pending retry was just removed, so at most one banner retry is queued,
                    // 60 * 1000 = 60000 ms from now.
                    mRefreshHandler.postDelayed(mBannerRefresh, 60 * 1000);
                }
                super.onAdFailedToLoad(errorCode);
            }
        });

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAdReceived = true;
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                // Each closed interstitial queues an immediate reload, so gameOver can again find
                // a loaded ad.
                mRefreshHandler.post(mInterstitialRefresh);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!mInterstitialAdReceived) {
                    // Refresh in 1 minute.
                    mRefreshHandler.removeCallbacks(mInterstitialRefresh);
                    mRefreshHandler.postDelayed(mInterstitialRefresh, 60 * 1000);
                }
                super.onAdFailedToLoad(errorCode);
            }
        });

        // Create an ad request.
        mAdRequest = new AdRequest.Builder()
            .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mBannerAdReceived) {
            mRefreshHandler.post(mBannerRefresh);
        }
        if (!mInterstitialAdReceived) {
            mRefreshHandler.post(mInterstitialRefresh);
        }
    }

    @Override
    public void onStop() {
        // Cancels queued loads and retries so that none run while stopped; onStart queues them
        // again for ads not yet received.
        mRefreshHandler.removeCallbacks(mBannerRefresh);
        mRefreshHandler.removeCallbacks(mInterstitialRefresh);
        super.onStop();
    }

    @Override
    public void showView(int which, boolean reloading) {
        // Make sure the AsyncTask class is loaded before showing the view.
    	try {
    		Class.forName("android.os.AsyncTask");
			} catch (Throwable e) {}
        super.showView(which, reloading);
    }

    
    /**
     * Returns the MD5 digest of the string's default-charset bytes as lowercase hex with two
     * digits per byte, or an empty string if MD5 is unavailable. Example: byte -1 masks to 255 and
     * gives ff, and byte 10 gives a, which is padded to 0a.
     */
    private static final String md5(final String toEncrypt) {
        final String digest = "";
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(toEncrypt.getBytes());
            final byte[] bytes = digester.digest();
            final StringBuilder hexString = new StringBuilder();
            for (final byte element : bytes) {
                String hex = Integer.toHexString(element & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            return digest;
        }

    }

    @Override
    public void gameOver(final Player winner) {
        // The ad is shown from the UI thread. When gameOver is called on another thread the
        // runnable is queued, so super.gameOver may run first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitial.isLoaded()) {
                    mInterstitial.show();
                } else {
                    Intent myIntent = new Intent(MainActivity.this, InterstitialAdActivity.class);
                    startActivity(myIntent);
                }
            }});
        super.gameOver(winner);
    }
}
