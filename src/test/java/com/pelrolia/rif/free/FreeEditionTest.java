/*
 * Robolectric tests of the free edition's ads. While offline the banner slot falls back to a house
 * banner, and once the network returns a later retry shows the ad view. At game over a loaded
 * interstitial is shown in place; otherwise the game starts InterstitialAdActivity, whose button
 * opens the premium edition's store page. Network state is faked by swapping the active
 * NetworkInfo on the shadow ConnectivityManager.
 */
package com.pelrolia.rif.free;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.pelrolia.rif.Host;
import com.pelrolia.rif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeEditionTest {
    /**
     * The device's original active NetworkInfo, captured on the first call so that online(true)
     * can restore it after online(false) set null. Being static, it outlives a single test.
     */
    private static NetworkInfo network;

    private static void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = connectivity.getActiveNetworkInfo();
        }
        // Offline means no active network at all, not a disconnected one.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void bannerAdShowsWhenOneLoadsAndTheHouseBannerOtherwise() {
        online(false);
        Host<MainActivity> h = new Host<>(MainActivity.class);
        assertEquals(View.VISIBLE, h.view(R.id.rifBanner).getVisibility());
        // With no network at launch, the ad view stays GONE and the house banner is visible.
        assertEquals(View.GONE, h.view(R.id.adView).getVisibility());
        // After a network error the house banner opens nothing.
        assertFalse(h.view(R.id.rifBanner).hasOnClickListeners());

        // A minute on, with the looping music paused (Robolectric's player would replay it without
        // end), the banner tries again.
        online(true);
        h.controller.pause();
        // The 61 seconds put the clock just past the minute. Resuming with the network back lets
        // the retry load, and settle runs what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        h.controller.resume();
        h.settle();
        assertEquals(View.VISIBLE, h.view(R.id.adView).getVisibility());
        assertEquals(View.GONE, h.view(R.id.rifBanner).getVisibility());
        h.finish();
    }

    @Test
    public void gameOverShowsTheInterstitialOrTheHouseOne() {
        Host<MainActivity> h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        // The interstitial is read from the activity's private mInterstitial by name. This test
        // starts online, so the ad has loaded by now.
        com.google.android.gms.ads.InterstitialAd interstitial = (com.google.android.gms.ads.InterstitialAd) Host.field(h.activity, "mInterstitial");
        assertTrue(interstitial.isLoaded());
        // Offline at the win, the loaded ad is shown without starting an activity. Afterwards
        // isLoaded is false, with no network to load another.
        online(false);
        h.winLevelOne();
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        assertFalse(interstitial.isLoaded());
        h.finish();
        // A new activity built while still offline has no loaded interstitial, so its game over
        // starts the house InterstitialAdActivity.
        h = new Host<>(MainActivity.class);
        h.dialog().dismiss();
        h.winLevelOne();
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        h.finish();

        // The house interstitial links to the premium edition, and closes.
        InterstitialAdActivity house = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
        android.view.ViewGroup buttons = (android.view.ViewGroup) house.findViewById(android.R.id.content);
        android.view.ViewGroup layout = (android.view.ViewGroup) buttons.getChildAt(0);
        layout.getChildAt(0).performClick();
        // The button opens the premium edition's market URL and finishes the house activity.
        assertEquals("market://details?id=com.pelrolia.rif.premium", shadowOf(house).getNextStartedActivity().getDataString());
        assertTrue(house.isFinishing());
    }
}
