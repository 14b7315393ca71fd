// Stand-in for Play Games leaderboards (not available here): each board keeps each account's best
// score in this process, and the leaderboard screens' intents carry the signed-in account's.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_SCORES = "scores";

    private final Map<String, Bundle> mScores = new HashMap<String, Bundle>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Bundle scores = Games.record(mScores, client);
        // The higher score always wins here, whatever the board's order, though Play Games also
        // has boards where the smaller score is better.
        if (!scores.containsKey(leaderboardId) || scores.getLong(leaderboardId) < score) {
            scores.putLong(leaderboardId, score);
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Bundle mine = Games.record(mScores, client);
        Bundle scores = new Bundle();
        if (mine.containsKey(leaderboardId)) {
            scores.putLong(leaderboardId, mine.getLong(leaderboardId));
        }
        return new Intent(ACTION_SHOW).putExtra(EXTRA_SCORES, scores);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_SCORES, new Bundle(Games.record(mScores, client)));
    }
}
