// Stand-in for Play Games achievements (not available here): steps and unlocks are kept in this
// process, and the achievements screen's intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_STEPS = "steps";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private final Bundle mSteps = new Bundle();
    private final Bundle mUnlocked = new Bundle();

    public void increment(GoogleApiClient client, String id, int numSteps) {
        mSteps.putInt(id, mSteps.getInt(id) + numSteps);
    }

    public void unlock(GoogleApiClient client, String id) {
        mUnlocked.putBoolean(id, true);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_STEPS, new Bundle(mSteps)).putExtra(EXTRA_UNLOCKED, new Bundle(mUnlocked));
    }
}
