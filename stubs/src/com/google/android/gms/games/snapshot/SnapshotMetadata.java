// Stand-in for Play Games saved games (not available here): names an account's snapshot.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public final class SnapshotMetadata implements Parcelable {
    private final String mAccount;
    final String uniqueName;
    String description;

    SnapshotMetadata(String account, String uniqueName) {
        mAccount = account;
        this.uniqueName = uniqueName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels only account and name, read back as the committed snapshot's metadata, while the
        // real class parcels its fields.
        dest.writeString(mAccount);
        dest.writeString(uniqueName);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel source) {
            return Snapshots.stored(source.readString()).get(source.readString()).getMetadata();
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
