// Stand-in for Play Games turn-based multiplayer (not available here). Matches are kept in this
// process and each client sees them as its own account's player. When a turn passes to another
// participant, or a match ends, the other participants' clients hear of it through their
// registered listeners on the main thread, as their devices would. An ended match is each other
// participant's turn until that participant finishes it too.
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
import java.util.Map;

public final class TurnBasedMultiplayer {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INBOX";
    /** The inbox lists the matches it shows. */
    public static final String EXTRA_MATCHES = "matches";

    static final Map<String, TurnBasedMatch.State> MATCHES = new LinkedHashMap<String, TurnBasedMatch.State>();
    private final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> mListeners = new LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener>();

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

    private static Status status(boolean ok) {
        return ok ? Status.OK : new Status(GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE, "Invalid match state");
    }

    private static TurnBasedMatch view(TurnBasedMatch.State state, GoogleApiClient client) {
        return state == null ? null : new TurnBasedMatch(state, client.getAccountName());
    }

    private static TurnBasedMatch.State newMatch(ArrayList<String> playerIds, int variant, int autoMatchSlots) {
        TurnBasedMatch.State state = new TurnBasedMatch.State("match_" + (MATCHES.size() + 1), playerIds, variant, autoMatchSlots);
        MATCHES.put(state.matchId, state);
        return state;
    }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        ArrayList<String> playerIds = new ArrayList<String>();
        playerIds.add(client.getAccountName());
        playerIds.addAll(config.invitedPlayerIds);
        int autoMatchSlots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        TurnBasedMatch.State state = newMatch(playerIds, config.variant, autoMatchSlots);
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(Status.OK, view(state, client)));
    }

    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        TurnBasedMatch.State old = MATCHES.get(matchId);
        if (old == null || !view(old, client).canRematch()) {
            return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(status(false), view(old, client)));
        }
        // The player who asks for the rematch starts it.
        ArrayList<String> playerIds = new ArrayList<String>(old.playerIds);
        playerIds.remove(client.getAccountName());
        playerIds.add(0, client.getAccountName());
        TurnBasedMatch.State state = newMatch(playerIds, old.variant, 0);
        old.rematchId = state.matchId;
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(Status.OK, view(state, client)));
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        TurnBasedMatch.State state = MATCHES.get(matchId);
        return new PendingResult<LoadMatchResult>(new LoadMatchResult(status(state != null), view(state, client)));
    }

    /**
     * Only the participant whose turn it is may take it.
     */
    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
        TurnBasedMatch.State state = MATCHES.get(matchId);
        boolean ok = state != null && state.status == TurnBasedMatch.MATCH_STATUS_ACTIVE
                && view(state, client).getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
        if (ok) {
            state.data = matchData;
            state.pendingParticipantId = pendingParticipantId;
            notifyOthers(client, state);
        }
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(status(ok), view(state, client)));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        TurnBasedMatch.State state = MATCHES.get(matchId);
        String participant = state == null ? null : state.participantId(client.getAccountName());
        boolean ok = participant != null;
        if (ok) {
            state.finishedParticipantIds.add(participant);
        }
        if (ok && state.status != TurnBasedMatch.MATCH_STATUS_COMPLETE) {
            state.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
            notifyOthers(client, state);
        }
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(status(ok), view(state, client)));
    }

    /**
     * The ParticipantResult arguments are ignored here, while the real call records them as the
     * participants' results in the finished match.
     */
    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, ParticipantResult... results) {
        TurnBasedMatch.State state = MATCHES.get(matchId);
        if (state != null && state.status == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
            state.data = matchData;
        }
        return finishMatch(client, matchId);
    }

    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        mListeners.put(client, listener);
    }

    /**
     * Tells the match's other participants when the turn has passed to one of them or the match
     * has ended.
     */
    private void notifyOthers(GoogleApiClient from, final TurnBasedMatch.State state) {
        String sender = from.getAccountName();
        String pending = state.pendingParticipantId;
        for (final Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> entry : mListeners.entrySet()) {
            String account = entry.getKey().getAccountName();
            String participant = state.participantId(account);
            if (participant != null && !account.equals(sender) && entry.getKey().isConnected()
                    && (participant.equals(pending) || state.status == TurnBasedMatch.MATCH_STATUS_COMPLETE)) {
                final TurnBasedMatch match = view(state, entry.getKey());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getValue().onTurnBasedMatchReceived(match);
                    }
                });
            }
        }
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        ArrayList<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
        for (TurnBasedMatch.State state : MATCHES.values()) {
            if (state.participantId(client.getAccountName()) != null) {
                matches.add(view(state, client));
            }
        }
        return new Intent(ACTION_INBOX).putParcelableArrayListExtra(EXTRA_MATCHES, matches);
    }

    /**
     * allowAutomatch is ignored here and the extras carry only the player counts, while the real
     * opponent screen uses allowAutomatch to decide whether it offers auto-match slots.
     */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent(ACTION_SELECT_OPPONENTS)
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers);
    }
}
