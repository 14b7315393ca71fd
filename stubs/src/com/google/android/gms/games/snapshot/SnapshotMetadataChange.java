// Stand-in for Play Games saved games (not available here): what a commit changes in a
// snapshot's metadata.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    String description;

    public static final class Builder {
        private final SnapshotMetadataChange mChange = new SnapshotMetadataChange();

        public Builder setDescription(String description) {
            mChange.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return mChange;
        }
    }
}
