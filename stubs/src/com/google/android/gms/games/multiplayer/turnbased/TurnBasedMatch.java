// Stand-in for Play Games turn-based multiplayer (not available here): a match kept by
// TurnBasedMultiplayer in this process. Participants are p_1 (the creator), p_2, ...; the turn
// status is seen from the signed-in player.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public final class TurnBasedMatch implements Parcelable {
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    final String matchId;
    final ArrayList<String> playerIds = new ArrayList<String>();
    final int variant;
    byte[] data;
    int status = MATCH_STATUS_ACTIVE;
    String pendingParticipantId;
    int availableAutoMatchSlots;
    String rematchId;

    TurnBasedMatch(String matchId, ArrayList<String> playerIds, int variant, int availableAutoMatchSlots) {
        this.matchId = matchId;
        this.playerIds.addAll(playerIds);
        this.variant = variant;
        this.availableAutoMatchSlots = availableAutoMatchSlots;
        this.pendingParticipantId = "p_1";
    }

    public String getMatchId() {
        return matchId;
    }

    public byte[] getData() {
        return data;
    }

    public int getVariant() {
        return variant;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        if (status == MATCH_STATUS_COMPLETE) {
            return MATCH_TURN_STATUS_COMPLETE;
        }
        String me = getParticipantId(GoogleApiClient.getAccount());
        return me != null && me.equals(pendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
    }

    public String getParticipantId(String playerId) {
        int index = playerIds.indexOf(playerId);
        return index < 0 ? null : "p_" + (index + 1);
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < playerIds.size(); i++) {
            ids.add("p_" + (i + 1));
        }
        return ids;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public boolean canRematch() {
        return status == MATCH_STATUS_COMPLETE && rematchId == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(matchId);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel source) {
            return TurnBasedMultiplayer.MATCHES.get(source.readString());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
