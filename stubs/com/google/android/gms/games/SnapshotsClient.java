/*
 * Stand-in for Play Games' SnapshotsClient (not the real library): saved games kept in
 * memory. Conflicts come only from the addConflict test hook, and a failed resolve from
 * failNextResolve.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class SnapshotsClient {

    /** Committed snapshots by unique name. */
    private static final Map<String, Snapshot> stored = new LinkedHashMap<>();
    private static final Map<String, Queue<SnapshotConflict>> conflicts = new HashMap<>();
    /** Snapshots handed out by open and not yet committed, discarded or resolved. */
    private static final Set<Snapshot> opened = Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean failNextResolve;

    /** Test hook: the next resolveConflict fails, as it would without a network. */
    public static void failNextResolve() {
        failNextResolve = true;
    }

    /** Test hook: how many opened snapshots are still open. */
    public static int openCount() {
        return opened.size();
    }

    /** Test hook: queues one conflict, taken by the next open of that name. */
    public static void addConflict(String uniqueName, long localTimestamp, byte[] localBytes,
            long conflictingTimestamp, byte[] conflictingBytes) {
        conflicts.computeIfAbsent(uniqueName, name -> new ArrayDeque<>()).add(new SnapshotConflict(
                new Snapshot(uniqueName, localTimestamp, localBytes),
                new Snapshot(uniqueName, conflictingTimestamp, conflictingBytes),
                UUID.randomUUID().toString()));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        Queue<SnapshotConflict> queue = conflicts.get(name);
        if (queue != null && !queue.isEmpty()) {
            SnapshotConflict conflict = queue.poll();
            opened.add(conflict.getSnapshot());
            opened.add(conflict.getConflictingSnapshot());
            return Task.forResult(new DataOrConflict<>(null, conflict));
        }
        Snapshot saved = stored.get(name);
        if (saved == null && !createIfNotFound) {
            return Task.forException(new IllegalStateException("Snapshot not found: " + name));
        }
        Snapshot snapshot = saved == null ? new Snapshot(name, 0, new byte[0])
                : copy(saved, saved.getMetadata().getLastModifiedTimestamp());
        opened.add(snapshot);
        return Task.forResult(new DataOrConflict<>(snapshot, null));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    /**
     * The change is ignored and the saved time is the current clock; Play Games applies the
     * description and other changes.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        opened.remove(snapshot);
        Snapshot saved = copy(snapshot, System.currentTimeMillis());
        stored.put(saved.getMetadata().getUniqueName(), saved);
        return Task.forResult(saved.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        opened.remove(snapshot);
        return Task.forResult(null);
    }

    /**
     * Keeps the chosen snapshot as it is, closes the snapshots open under its name and answers
     * the next open of that name.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        // The conflict id is not checked here; Play Games resolves the conflict that this id
        // names.
        String name = snapshot.getMetadata().getUniqueName();
        if (failNextResolve) {
            failNextResolve = false;
            return Task.forException(new IOException("Network error while resolving " + conflictId));
        }
        opened.removeIf(open -> open.getMetadata().getUniqueName().equals(name));
        stored.put(name, snapshot);
        return open(name, true);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        stored.remove(metadata.getUniqueName());
        return Task.forResult(metadata.getUniqueName());
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return Task.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(
                stored.values().stream().map(Snapshot::getMetadata).toList())));
    }

    private static Snapshot copy(Snapshot snapshot, long lastModifiedTimestamp) {
        try {
            return new Snapshot(snapshot.getMetadata().getUniqueName(), lastModifiedTimestamp,
                    snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {

        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
