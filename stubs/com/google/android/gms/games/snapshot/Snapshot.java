/* Stand-in for Play Games' Snapshot (not the real library): an opened saved game. */
package com.google.android.gms.games.snapshot;

public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(String uniqueName, long lastModifiedTimestamp, byte[] bytes) {
        metadata = new SnapshotMetadata(uniqueName, lastModifiedTimestamp);
        contents = new SnapshotContents(bytes);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
