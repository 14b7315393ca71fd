// Stand-in for Play Games saved games (not available here). Each account's snapshots are kept by
// name in this process; an open snapshot's contents are stored when it is committed. A client
// that isn't connected can open none. The snapshot screen's intent lists the signed-in account's
// stored snapshots' metadata.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Snapshots {
    public static final String EXTRA_SNAPSHOT_METADATA = "snapshot_metadata";
    public static final String EXTRA_SNAPSHOT_NEW = "snapshot_new";
    public static final String ACTION_SELECT = "com.google.android.gms.games.SELECT_SNAPSHOT";
    /** The snapshot screen lists these. */
    public static final String EXTRA_SNAPSHOTS = "snapshots";

    private static final Map<String, Map<String, Snapshot>> STORED = new HashMap<String, Map<String, Snapshot>>();

    /**
     * The account's stored snapshots, by name.
     */
    static Map<String, Snapshot> stored(String account) {
        Map<String, Snapshot> snapshots = STORED.get(account);
        if (snapshots == null) {
            snapshots = new LinkedHashMap<String, Snapshot>();
            STORED.put(account, snapshots);
        }
        return snapshots;
    }

    public static final class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            mStatus = status;
            mSnapshot = snapshot;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        if (!client.isConnected()) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, fileName), null));
        }
        Snapshot stored = stored(client.getAccountName()).get(fileName);
        if (stored == null && !createIfNotFound) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, fileName), null));
        }
        byte[] data = stored == null ? new byte[0] : stored.getSnapshotContents().mData.clone();
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(Status.OK, new Snapshot(new SnapshotMetadata(client.getAccountName(), fileName), data)));
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return open(client, metadata.uniqueName, true);
    }

    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        snapshot.getMetadata().description = change.description;
        stored(client.getAccountName()).put(snapshot.getMetadata().uniqueName, snapshot);
    }

    /**
     * An open snapshot holds nothing here until it is committed, so there is nothing to release.
     */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        ArrayList<SnapshotMetadata> listed = new ArrayList<SnapshotMetadata>();
        for (Snapshot snapshot : stored(client.getAccountName()).values()) {
            listed.add(snapshot.getMetadata());
        }
        return new Intent(ACTION_SELECT).putParcelableArrayListExtra(EXTRA_SNAPSHOTS, listed);
    }
}
