// Stand-in for Play Games multiplayer (not available here): one participant's result of a match,
// which this stand-in doesn't keep.
package com.google.android.gms.games.multiplayer;

public final class ParticipantResult {
    public static final int MATCH_RESULT_WIN = 0;
    public static final int MATCH_RESULT_LOSS = 1;
    public static final int PLACING_UNINITIALIZED = -1;

    public ParticipantResult(String participantId, int result, int placing) {
    }
}
