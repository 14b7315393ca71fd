// Stand-in for Play Games turn-based multiplayer (not available here). Matches are kept in this
// process. Only the participant whose turn it is may take it; when another participant takes
// its turn, the update arrives at every registered listener on the main thread, as it would
// from the other player's device.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TurnBasedMultiplayer {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INBOX";
    /** The inbox lists the ids of the matches it shows. */
    public static final String EXTRA_MATCH_IDS = "match_ids";

    static final Map<String, TurnBasedMatch> MATCHES = new LinkedHashMap<String, TurnBasedMatch>();
    private final List<OnTurnBasedMatchUpdateReceivedListener> mListeners = new ArrayList<OnTurnBasedMatchUpdateReceivedListener>();

    public static class MatchResult implements Result {
        private final Status mStatus;
        private final TurnBasedMatch mMatch;

        MatchResult(Status status, TurnBasedMatch match) {
            mStatus = status;
            mMatch = match;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public TurnBasedMatch getMatch() {
            return mMatch;
        }
    }

    public static final class InitiateMatchResult extends MatchResult {
        InitiateMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    public static final class LoadMatchResult extends MatchResult {
        LoadMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    public static final class UpdateMatchResult extends MatchResult {
        UpdateMatchResult(Status status, TurnBasedMatch match) {
            super(status, match);
        }
    }

    private static Status status(TurnBasedMatch match) {
        return match == null ? new Status(GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE, "No such match") : Status.OK;
    }

    private static TurnBasedMatch newMatch(ArrayList<String> playerIds, int variant, int autoMatchSlots) {
        TurnBasedMatch match = new TurnBasedMatch("match_" + (MATCHES.size() + 1), playerIds, variant, autoMatchSlots);
        MATCHES.put(match.matchId, match);
        return match;
    }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        ArrayList<String> playerIds = new ArrayList<String>();
        playerIds.add(GoogleApiClient.getAccount());
        playerIds.addAll(config.invitedPlayerIds);
        int autoMatchSlots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(Status.OK, newMatch(playerIds, config.variant, autoMatchSlots)));
    }

    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        TurnBasedMatch old = MATCHES.get(matchId);
        if (old == null || !old.canRematch()) {
            return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(status(null), old));
        }
        ArrayList<String> playerIds = new ArrayList<String>(old.playerIds);
        // The player who asks for the rematch starts it.
        playerIds.remove(GoogleApiClient.getAccount());
        playerIds.add(0, GoogleApiClient.getAccount());
        TurnBasedMatch match = newMatch(playerIds, old.variant, 0);
        old.rematchId = match.matchId;
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(Status.OK, match));
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        TurnBasedMatch match = MATCHES.get(matchId);
        return new PendingResult<LoadMatchResult>(new LoadMatchResult(status(match), match));
    }

    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
        TurnBasedMatch match = MATCHES.get(matchId);
        if (match == null || match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
            return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(status(null), match));
        }
        boolean fromOtherPlayer = match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
        match.data = matchData;
        if (pendingParticipantId != null) {
            match.pendingParticipantId = pendingParticipantId;
        }
        if (fromOtherPlayer) {
            notifyListeners(match);
        }
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(Status.OK, match));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        TurnBasedMatch match = MATCHES.get(matchId);
        if (match != null) {
            match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
        }
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(status(match), match));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, ParticipantResult... results) {
        TurnBasedMatch match = MATCHES.get(matchId);
        if (match != null) {
            match.data = matchData;
        }
        return finishMatch(client, matchId);
    }

    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    private void notifyListeners(final TurnBasedMatch match) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnTurnBasedMatchUpdateReceivedListener listener : new ArrayList<OnTurnBasedMatchUpdateReceivedListener>(mListeners)) {
                    listener.onTurnBasedMatchReceived(match);
                }
            }
        });
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return new Intent(ACTION_INBOX).putStringArrayListExtra(EXTRA_MATCH_IDS, new ArrayList<String>(MATCHES.keySet()));
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent(ACTION_SELECT_OPPONENTS)
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers);
    }
}
