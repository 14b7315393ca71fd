// Stand-in for Play Games saved games (not available here): an open snapshot and its contents.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents = new SnapshotContents();

    Snapshot(SnapshotMetadata metadata, byte[] data) {
        mMetadata = metadata;
        mContents.mData = data;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    @Override
    public String toString() {
        return "Snapshot " + mMetadata.uniqueName + " (" + mContents.mData.length + " bytes)";
    }

    public static final class SnapshotContents {
        byte[] mData;

        public byte[] readFully() throws IOException {
            return mData.clone();
        }

        /**
         * Always reports success here, while the real SnapshotContents returns false when the
         * write fails.
         */
        public boolean writeBytes(byte[] content) {
            mData = content.clone();
            return true;
        }
    }
}
