// Stand-in for Play Games (not available here): the signed-in player is the chosen account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return GoogleApiClient.getAccount();
    }
}
