// Stand-in for Play Games leaderboards (not available here): each board keeps its best score in
// this process, and the leaderboard screens' intents carry them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Leaderboards {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_SCORES = "scores";

    private final Bundle mScores = new Bundle();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!mScores.containsKey(leaderboardId) || mScores.getLong(leaderboardId) < score) {
            mScores.putLong(leaderboardId, score);
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Bundle scores = new Bundle();
        if (mScores.containsKey(leaderboardId)) {
            scores.putLong(leaderboardId, mScores.getLong(leaderboardId));
        }
        return new Intent(ACTION_SHOW).putExtra(EXTRA_SCORES, scores);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_SCORES, new Bundle(mScores));
    }
}
