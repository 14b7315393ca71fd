// Stand-in for Play Games achievements (not available here): each account's steps and unlocks
// are kept in this process, and the achievements screen's intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Achievements {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_STEPS = "steps";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private final Map<String, Bundle> mSteps = new HashMap<String, Bundle>();
    private final Map<String, Bundle> mUnlocked = new HashMap<String, Bundle>();

    public void increment(GoogleApiClient client, String id, int numSteps) {
        Bundle steps = Games.record(mSteps, client);
        steps.putInt(id, steps.getInt(id) + numSteps);
    }

    public void unlock(GoogleApiClient client, String id) {
        Games.record(mUnlocked, client).putBoolean(id, true);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_STEPS, new Bundle(Games.record(mSteps, client)))
                .putExtra(EXTRA_UNLOCKED, new Bundle(Games.record(mUnlocked, client)));
    }
}
