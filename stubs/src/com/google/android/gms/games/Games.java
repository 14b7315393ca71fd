// Stand-in for Play Games in Google Play services (not available here). Its parts keep what the
// game hands them in this process, for the account that is signed in.
package com.google.android.gms.games;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Map;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Snapshots Snapshots = new Snapshots();
    public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();

    public static void signOut(GoogleApiClient client) {
        client.signOut();
    }

    /**
     * The record kept for the account that the client acts for, made when it is first needed.
     */
    static Bundle record(Map<String, Bundle> records, GoogleApiClient client) {
        Bundle record = records.get(client.getAccountName());
        if (record == null) {
            record = new Bundle();
            records.put(client.getAccountName(), record);
        }
        return record;
    }
}
