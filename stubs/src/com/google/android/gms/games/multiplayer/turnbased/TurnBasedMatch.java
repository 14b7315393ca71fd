// Stand-in for Play Games turn-based multiplayer (not available here): a match kept by
// TurnBasedMultiplayer in this process, as one player sees it. Participants are p_1 (the
// creator), p_2, ...
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class TurnBasedMatch implements Parcelable {
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    /**
     * What every participant's view of a match shares.
     */
    static final class State {
        final String matchId;
        final ArrayList<String> playerIds;
        final int variant;
        final int availableAutoMatchSlots;
        byte[] data;
        int status = MATCH_STATUS_ACTIVE;
        String pendingParticipantId = "p_1";
        String rematchId;
        /** Those who have finished the match, or acknowledged that it is finished. */
        final Set<String> finishedParticipantIds = new HashSet<String>();

        State(String matchId, ArrayList<String> playerIds, int variant, int availableAutoMatchSlots) {
            this.matchId = matchId;
            this.playerIds = playerIds;
            this.variant = variant;
            this.availableAutoMatchSlots = availableAutoMatchSlots;
        }

        String participantId(String playerId) {
            int index = playerIds.indexOf(playerId);
            return index < 0 ? null : "p_" + (index + 1);
        }
    }

    final State state;
    private final String mViewer;

    TurnBasedMatch(State state, String viewer) {
        this.state = state;
        mViewer = viewer;
    }

    public String getMatchId() {
        return state.matchId;
    }

    public byte[] getData() {
        return state.data;
    }

    public int getVariant() {
        return state.variant;
    }

    public int getStatus() {
        return state.status;
    }

    /**
     * A finished match stays the turn of each participant who has not yet finished it too.
     */
    public int getTurnStatus() {
        String me = state.participantId(mViewer);
        if (state.status == MATCH_STATUS_COMPLETE) {
            return me != null && !state.finishedParticipantIds.contains(me) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_COMPLETE;
        }
        return me != null && me.equals(state.pendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
    }

    public String getParticipantId(String playerId) {
        return state.participantId(playerId);
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (String playerId : state.playerIds) {
            ids.add(state.participantId(playerId));
        }
        return ids;
    }

    public int getAvailableAutoMatchSlots() {
        return state.availableAutoMatchSlots;
    }

    public boolean canRematch() {
        return state.status == MATCH_STATUS_COMPLETE && state.rematchId == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the match id and viewer are written, and reading looks the match up in
        // TurnBasedMultiplayer's in-process map. A match unknown to this process therefore comes
        // back with no state, unlike Play Games, whose parcels carry the match itself.
        dest.writeString(state.matchId);
        dest.writeString(mViewer);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel source) {
            return new TurnBasedMatch(TurnBasedMultiplayer.MATCHES.get(source.readString()), source.readString());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
