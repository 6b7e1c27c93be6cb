/* Stand-in for Play Games' SnapshotContents (not the real library): bytes in memory. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean writeBytes(byte[] content) {
        bytes = content;
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes;
    }
}
