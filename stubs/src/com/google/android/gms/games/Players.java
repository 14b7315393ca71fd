// Stand-in for Play Games (not available here): the signed-in player is the account its client acts for.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.getAccountName();
    }
}
