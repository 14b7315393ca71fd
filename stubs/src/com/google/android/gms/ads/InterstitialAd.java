// Stand-in for the Google Mobile Ads SDK (not available here): a full-screen ad that is closed as
// soon as it is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context mContext;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {

    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        request.load(mContext, mListener, new AdRequest.Loaded() {
            @Override
            public void loaded() {
                mLoaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            if (mListener != null) {
                mListener.onAdClosed();
            }
        }
    }
}
