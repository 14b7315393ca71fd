// Stand-in for Google Play services (not available here): a call's status code and message.
package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesStatusCodes;

public final class Status implements Result {
    public static final Status OK = new Status(GamesStatusCodes.STATUS_OK, null);

    private final int mCode;
    private final String mMessage;

    public Status(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success here; Play services also counts negative codes as success.
        return mCode == GamesStatusCodes.STATUS_OK;
    }

    public int getStatusCode() {
        return mCode;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
