/* Stand-in for Play Games' SnapshotMetadataBuffer (not the real library). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class SnapshotMetadataBuffer extends AbstractDataBuffer<SnapshotMetadata> {

    public SnapshotMetadataBuffer(List<SnapshotMetadata> metadata) {
        super(metadata);
    }
}
