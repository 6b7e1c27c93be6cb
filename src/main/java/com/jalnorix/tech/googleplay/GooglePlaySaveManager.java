/*
 * Bridges Unity save-game requests to the Google Play Games snapshot service: saving, fetching,
 * deleting and listing records by name. Each public request method takes a new work item id from
 * UnityCallbackManager, returns it at once, and later reports the outcome asynchronously by
 * calling notifyUnityObject with that id and a payload. Save, fetch and delete all open the named
 * snapshot first, then pass the result to a matching internal method. That internal method either
 * acts on the snapshot or resolves a conflict and calls itself again, up to a fixed retry limit.
 * Every report uses error code 0 for success and 1 for failure.
 */
package com.jalnorix.tech.googleplay;

import android.util.Log;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.jalnorix.tech.core.UnityCallbackManager;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

// This class is used by Unity
public final class GooglePlaySaveManager {
    /**
     * Log tag used for every debug and error message written by this class.
     */
    private static final String TAG = "GooglePlaySaveManager";
    /**
     * Name of the Unity-side object that receives every callback sent from this class; each notify
     * call pairs it with a callback method name.
     */
    private static final String UNITY_OBJECT = "PPGooglePlaySaveManager";

    /**
     * Holder class that creates the single instance the first time getInstance reads it; the JVM's
     * class initialisation makes that creation happen once, even across threads.
     */
    private static class InstanceHolder {
        static final GooglePlaySaveManager INSTANCE = new GooglePlaySaveManager();
    }

    /**
     * Limit on how many times an internal method re-enters itself after a successful conflict
     * resolve; with the counter starting at 0, up to six resolveConflict calls can be made before
     * giving up.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;
    /**
     * Value sent as accountStatus by requestAccountStatus.
     */
    private static final int ACCOUNT_STATUS_AVAILABLE = 1;
    private static final int ACCOUNT_STATUS_NO_ACCOUNT = 3;

    // Result entry for a single record, passed to Unity
    public static class GooglePlaySaveDetails {
        /**
         * 0 when the record was read, 1 when opening or reading it failed.
         */
        int errorCode;
        /**
         * Empty on success, otherwise a message prefixed with "QueryRecords:" or "Load:".
         */
        String errorMessage;
        /**
         * Snapshot unique name; set only when the contents were read, so it stays null for failed
         * entries.
         */
        String name;
        /**
         * Full snapshot contents; null for any failed entry.
         */
        byte[] bytes;
    }
    /**
     * Private so that the holder is the only creator of instances.
     */
    private GooglePlaySaveManager() {
    }

    /**
     * Returns the holder's single instance; every Unity call goes through this object.
     */
    public static GooglePlaySaveManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Passes the work item id to UnityCallbackManager.recoverData and returns whatever that gives
     * back, untyped.
     */
    public Object getResult(final String workItemId) {
        return UnityCallbackManager.getInstance().recoverData(workItemId);
    }

    /**
     * Sends the final result of a save to Unity; the payload is an anonymous object whose public
     * fields carry the error code and message.
     */
    private void ReportUnitySave(final String workItemId, final int errCode, final String errMessage) {
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGooglePlaySave_Callback_Save",
                workItemId,
                new Object() {
                    public final int errorCode = errCode;
                    public final String errorMessage = errMessage;
                });
    }

    /**
     * Sends the final result of a delete to Unity, in the same payload shape as a save result.
     */
    private void ReportUnityDeleteRecord(final String workItemId, final int errCode, final String errMessage) {
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGooglePlaySave_Callback_DeleteRecord",
                workItemId,
                new Object() {
                    public final int errorCode = errCode;
                    public final String errorMessage = errMessage;
                });
    }

    /**
     * Sends a fetch result to Unity; recordBytes is null on every failure path, and the record
     * name is the one Unity asked for.
     */
    private void ReportUnityFetchRecord(final String workItemId, final String recordName, final byte[] recordBytes,
            final int errCode, final String errMessage) {
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGooglePlaySave_Callback_FetchRecord",
                workItemId,
                new Object() {
                    public final String name = recordName;
                    public final byte[] bytes = recordBytes;
                    public final int errorCode = errCode;
                    public final String errorMessage = errMessage;
                });
    }

    /**
     * Copies the entries into an Object array, which becomes the callback payload; this is a
     * shallow copy, so the same GooglePlaySaveDetails objects are passed on.
     */
    private void ReportUnityQueryRecords(final String workItemId, final GooglePlaySaveDetails[] source) {
        Object[] dest = new Object[source.length];
        System.arraycopy(source, 0, dest, 0, source.length);

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGooglePlaySave_Callback_QueryRecords",
                workItemId,
                dest);
    }

    /**
     * Only writes a log line; no other setup happens before the request methods can be used.
     */
    public void initialize() {
        Log.d(TAG, "initialized");
    }

    public void uninitialize() {
        Log.d(TAG, "uninitialized");
    }

    /**
     * Handles the result of opening a snapshot for saving: writes and commits the data when no
     * conflict is reported, and otherwise resolves the conflict and runs again on the new open
     * result. resolveRecurseCount is how many resolves have already happened for this work item.
     */
    private void saveInternal(final String workItemId,
                              final byte[] bytes,
                              final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                              final int resolveRecurseCount) {
        // The no-conflict case: the open result holds the snapshot to write to.
        if(!dataOrConflict.isConflict()) {
            final Snapshot snapshot = dataOrConflict.getData();
            if(snapshot != null) {
                // The caller's bytes are written into the opened snapshot's contents before the
                // commit, so the commit carries them.
                snapshot.getSnapshotContents().writeBytes(bytes);

                // The description records the current local time as text, so each commit's
                // metadata shows when it was written.
                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                        .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                        .build();

                // A client is taken from the current Unity activity each time instead of being
                // kept in a field.
                SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(UnityPlayer.currentActivity);

                // Commit snapshot
                snapshotsClient
                        .commitAndClose(snapshot, metadataChange)
                        .addOnCompleteListener(task -> {
                            // Event Block 2: commitAndClose onComplete()
                            if(task.isSuccessful()) {
                                // Unity learns the save succeeded only after commitAndClose
                                // completes, not when the open or write succeeds.
                                ReportUnitySave(workItemId, 0, "");
                            } else {
                                Exception exception = task.getException();
                                // Includes the exception's own message when there is one;
                                // otherwise a fixed text is sent so Unity always gets a non-empty
                                // error.
                                if(exception != null && exception.getMessage() != null) {
                                    String errorMessage = "Save: " + exception.getMessage();
                                    ReportUnitySave(workItemId, 1, errorMessage);
                                } else {
                                    String errorMessage = "Save: Snapshots Client Open Unknown Error";
                                    ReportUnitySave(workItemId, 1, errorMessage);
                                }
                            }
                        });
            } else {
                String errorMessage = "Save: Snapshot Is NULL";
                ReportUnitySave(workItemId, 1, errorMessage);
            }
        } else {
            // Conflict case: the server holds a second version of the same snapshot, which must be
            // resolved before anything is written.
            SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
            if(snapshotConflict != null) {
                // Resolve conflict
                Snapshot localSnapshot = snapshotConflict.getSnapshot();
                Snapshot remoteSnapshot = snapshotConflict.getConflictingSnapshot();

                // Keeps whichever version was modified more recently, and picks the local one on a
                // tie; e.g. local 2000 and remote 1500 keeps local, while local 1500 and remote
                // 2000 keeps remote. The caller's bytes are not written into the chosen version
                // here.
                Snapshot snapshot = (localSnapshot.getMetadata().getLastModifiedTimestamp() >= remoteSnapshot.getMetadata().getLastModifiedTimestamp()) ? localSnapshot : remoteSnapshot;

                // resolveConflict yields a new open result that may itself be another conflict, so
                // it goes back into saveInternal. At count 0 through 4 a successful resolve
                // re-enters with the count raised by one; at count 5 even a successful resolve
                // ends with an error report.
                PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                        .resolveConflict(snapshotConflict.getConflictId(), snapshot)
                        .addOnCompleteListener(task -> {
                            // Event Block: resolveConflict onComplete. A failed resolve ends
                            // the retries.
                            if(task.isSuccessful() && resolveRecurseCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Recursively attempt again
                                saveInternal(workItemId, bytes, task.getResult(), resolveRecurseCount + 1);
                            } else {
                                // Reached both when the resolve task fails and when the retry
                                // limit is hit, so Unity cannot tell those two cases apart.
                                String errorMessage = "Save: Snapshots Client Could Not Resolve Conflict";
                                ReportUnitySave(workItemId, 1, errorMessage);
                            }
                        });
            } else {
                // Fails the save when the open result claims a conflict but has no conflict
                // object.
                String errorMessage = "Save: Snapshot Conflict is NULL";
                ReportUnitySave(workItemId, 1, errorMessage);
            }
        }
    }

    /**
     * Starts an asynchronous save and returns the work item id right away; the outcome arrives
     * later through the save callback with this id. Passing true to open creates the snapshot if
     * no snapshot with this name exists.
     */
    public String save(final String filename, final byte[] bytes) {
        final String workItemId = UnityCallbackManager.getInstance().acquireNewId();

        // Open snapshot
        PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                .open(filename, true)
                .addOnCompleteListener(task -> {
                    // Event Block 1: open onComplete()
                    if(task.isSuccessful()) {
                        // The conflict retry count starts at 0 for each new save.
                        saveInternal(workItemId, bytes, task.getResult(), 0);
                    } else {
                        Exception exception = task.getException();
                        if(exception != null && exception.getMessage() != null) {
                            String errorMessage = exception.getMessage();
                            // Logs the raw exception message, then adds the "Save:" prefix before
                            // reporting it to Unity.
                            Log.d(TAG, errorMessage);

                            errorMessage = "Save: " + errorMessage;
                            ReportUnitySave(workItemId, 1, errorMessage);
                        } else {
                            String errorMessage = "Save: Snapshots Client Open Unknown Error";
                            ReportUnitySave(workItemId, 1, errorMessage);
                        }
                    }
                });

        return workItemId;
    }

    // Hard coded to return an Available Account
    public String requestAccountStatus() {
        // The callback is sent before this method returns the id, with a fixed error code of 0 and
        // an empty message.
        final String workItemId = UnityCallbackManager.getInstance().acquireNewId();

        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGooglePlaySave_Callback_RequestAccountStatus",
                workItemId,
                new Object() {
                    public final int accountStatus = ACCOUNT_STATUS_AVAILABLE;
                    public final int errorCode = 0;
                    public final String errorMessage = "";
                });

        return workItemId;
    }

    /**
     * Handles the result of opening a snapshot for deletion, with the same conflict resolution and
     * retry counting as saveInternal; the filename is not used here beyond being passed into the
     * retry call.
     */
    private void deleteInternal(final String workItemId,
                                final String filename,
                                final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                                final int resolveRecurseCount) {
        if(!dataOrConflict.isConflict()) {
            final Snapshot snapshot = dataOrConflict.getData();
            if(snapshot != null) {
                SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(UnityPlayer.currentActivity);

                // Deletion goes through the opened snapshot's metadata, so the record must be
                // opened before it can be deleted.
                snapshotsClient
                        .delete(snapshot.getMetadata())
                        .addOnCompleteListener(task -> {
                            if(task.isSuccessful()) {
                                ReportUnityDeleteRecord(workItemId, 0, "");
                            } else {
                                // The task exception is not included here; Unity gets only this
                                // fixed message.
                                String errorMessage = "Delete: Delete Failed";
                                ReportUnityDeleteRecord(workItemId, 1, errorMessage);
                            }
                        });
            } else {
                String errorMessage = "Delete: Snapshot Is NULL";
                ReportUnityDeleteRecord(workItemId, 1, errorMessage);
            }
        } else {
            SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
            if(snapshotConflict != null) {
                // Resolve conflict
                Snapshot localSnapshot = snapshotConflict.getSnapshot();
                Snapshot remoteSnapshot = snapshotConflict.getConflictingSnapshot();

                // Chooses the newer version by last modified timestamp, with ties going to the
                // local version, before the delete is tried again.
                Snapshot snapshot = (localSnapshot.getMetadata().getLastModifiedTimestamp() >= remoteSnapshot.getMetadata().getLastModifiedTimestamp()) ? localSnapshot : remoteSnapshot;

                PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                        .resolveConflict(snapshotConflict.getConflictId(), snapshot)
                        .addOnCompleteListener(task -> {
                            // Event Block: resolveConflict onComplete. A failed resolve ends
                            // the retries.
                            if(task.isSuccessful() && resolveRecurseCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Recursively attempt again
                                deleteInternal(workItemId, filename, task.getResult(), resolveRecurseCount + 1);
                            } else {
                                String errorMessage = "Delete: Snapshots Client Could Not Resolve Conflict";
                                ReportUnityDeleteRecord(workItemId, 1, errorMessage);
                            }
                        });
            } else {
                String errorMessage = "Delete: Snapshot Conflict is NULL";
                ReportUnityDeleteRecord(workItemId, 1, errorMessage);
            }
        }
    }

    /**
     * Starts an asynchronous delete and returns its work item id. Because open is called with
     * true, a name that does not exist yet is created and then deleted, instead of failing at the
     * open step.
     */
    public String deleteRecord(final String filename) {
        final String workItemId = UnityCallbackManager.getInstance().acquireNewId();

        // Open snapshot
        PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                .open(filename, true)
                .addOnCompleteListener(task -> {
                    // Event Block 1: open onComplete()
                    if(task.isSuccessful()) {
                        // Each delete starts with a retry count of 0.
                        deleteInternal(workItemId, filename, task.getResult(), 0);
                    } else {
                        Exception exception = task.getException();
                        if(exception != null && exception.getMessage() != null) {
                            String errorMessage = exception.getMessage();
                            Log.d(TAG, errorMessage);

                            errorMessage = "Delete: " + errorMessage;
                            ReportUnityDeleteRecord(workItemId, 1, errorMessage);
                        } else {
                            String errorMessage = "Delete: Snapshots Client Open Unknown Error";
                            ReportUnityDeleteRecord(workItemId, 1, errorMessage);
                        }
                    }
                });

        return workItemId;
    }

    /**
     * Handles the result of opening a snapshot for reading, with the same conflict resolution and
     * retry counting as saveInternal. The filename Unity gave is echoed back as the record name in
     * every report.
     */
    private void fetchInternal(final String workItemId,
                               final String filename,
                               final SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
                               final int resolveRecurseCount) {
        if(!dataOrConflict.isConflict()) {
            final Snapshot snapshot = dataOrConflict.getData();
            if(snapshot != null) {
                try {
                    // readFully returns the whole contents in one array, which goes to Unity
                    // unchanged.
                    final byte[] bytes = snapshot.getSnapshotContents().readFully();
                    ReportUnityFetchRecord(workItemId, filename, bytes, 0, "");
                } catch(IOException e) {
                    Log.e(TAG, "Fetch: Error while reading Snapshot.", e);
                    String errorMessage = "Fetch: " + e.getMessage();
                    // On a read error, Unity gets null bytes together with the exception message.
                    ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
                }
                // Placed after the try/catch so the snapshot is closed without committing whether
                // the read worked or not, and after Unity has already been told the result.
                PlayGames.getSnapshotsClient(UnityPlayer.currentActivity).discardAndClose(snapshot);
            } else {
                String errorMessage = "Fetch: Snapshot Is NULL";
                ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
            }
        } else {
            SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
            if(snapshotConflict != null) {
                // Resolve conflict
                Snapshot localSnapshot = snapshotConflict.getSnapshot();
                Snapshot remoteSnapshot = snapshotConflict.getConflictingSnapshot();

                // Picks the newer version, local on a tie; after a successful resolve, the next
                // pass reads whatever the new open result holds.
                Snapshot snapshot = (localSnapshot.getMetadata().getLastModifiedTimestamp() >= remoteSnapshot.getMetadata().getLastModifiedTimestamp()) ? localSnapshot : remoteSnapshot;

                PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                        .resolveConflict(snapshotConflict.getConflictId(), snapshot)
                        .addOnCompleteListener(task -> {
                            // Event Block: resolveConflict onComplete. A failed resolve ends
                            // the retries.
                            if(task.isSuccessful() && resolveRecurseCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Recursively attempt again
                                fetchInternal(workItemId, filename, task.getResult(), resolveRecurseCount + 1);
                            } else {
                                String errorMessage = "Fetch: Snapshots Client Could Not Resolve Conflict";
                                ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
                            }
                        });
            } else {
                String errorMessage = "Fetch: Snapshot Conflict is NULL";
                ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
            }
        }
    }

    /**
     * Starts an asynchronous read of one record and returns its work item id. open is called with
     * true, so fetching a name that does not exist creates that snapshot and returns its contents
     * instead of failing.
     */
    public String fetchRecord(final String filename) {
        final String workItemId = UnityCallbackManager.getInstance().acquireNewId();

        // Open snapshot
        PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                .open(filename, true)
                .addOnCompleteListener(task -> {
                    // Event Block 1: open onComplete()
                    if(task.isSuccessful()) {
                        // Each fetch starts with a retry count of 0.
                        fetchInternal(workItemId, filename, task.getResult(), 0);
                    } else {
                        Exception exception = task.getException();
                        if(exception != null && exception.getMessage() != null) {
                            String errorMessage = exception.getMessage();
                            Log.d(TAG, errorMessage);

                            errorMessage = "Fetch: " + errorMessage;
                            ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
                        } else {
                            String errorMessage = "Fetch: Snapshots Client Open Unknown Error";
                            ReportUnityFetchRecord(workItemId, filename, null, 1, errorMessage);
                        }
                    }
                });

        return workItemId;
    }

    /**
     * Lists every saved snapshot and reads each one's contents, then reports them all in one
     * callback. The filter argument is not used. Results arrive as the open tasks complete, so
     * entry order follows completion order, not the order of the metadata buffer.
     */
    public String queryRecords(final String filter) {
        // Each query has its own list, filled by the open callbacks below.
        final ArrayList<GooglePlaySaveDetails> saves = new ArrayList<>();

        final String workItemId = UnityCallbackManager.getInstance().acquireNewId();

        // The same client object is shared by the load call and every open and close inside the
        // callbacks below.
        final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(UnityPlayer.currentActivity);

        snapshotsClient
                .load(false)
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        AnnotatedData<SnapshotMetadataBuffer> annotatedData = task.getResult();
                        // The buffer is released only after its entries have been opened; each
                        // path below that has a buffer releases it once.
                        SnapshotMetadataBuffer buffer = annotatedData.get();
                        if(buffer != null) {
                            // Each open callback compares against this count, so it decides when
                            // the result is complete.
                            final int size = buffer.getCount();
                            // No records: report an empty result right away
                            if(size == 0) {
                                ReportUnityQueryRecords(workItemId, new GooglePlaySaveDetails[0]);
                                buffer.release();
                            }
                            // Starts every open at once without waiting for the previous one to
                            // finish; the loop body does not run when the count is zero.
                            for(int i = 0; i < size; ++i) {
                                Log.d(TAG, "try get snapshot " + i);
                                snapshotsClient
                                        .open(buffer.get(i))
                                        .addOnCompleteListener(openTask -> {
                                            // Each callback adds exactly one entry, success or
                                            // failure, so the list always grows to the full count.
                                            final GooglePlaySaveDetails save = new GooglePlaySaveDetails();
                                            if(openTask.isSuccessful()) {
                                                Snapshot snapshot = null;
                                                SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = openTask.getResult();
                                                if(!dataOrConflict.isConflict()) {
                                                    snapshot = dataOrConflict.getData();
                                                } else {
                                                    SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
                                                    // If the conflict object is null, snapshot stays
                                                    // null and the entry is recorded as failed.
                                                    if(snapshotConflict != null) {
                                                        // Pick the most recently modified snapshot
                                                        Snapshot localSnapshot = snapshotConflict.getSnapshot();
                                                        Snapshot remoteSnapshot = snapshotConflict.getConflictingSnapshot();

                                                        // Keeps the newer version, local on a tie, so the
                                                        // listing shows that version's data; the conflict is
                                                        // not resolved on the server.
                                                        snapshot = (localSnapshot.getMetadata().getLastModifiedTimestamp() >= remoteSnapshot.getMetadata().getLastModifiedTimestamp()) ? localSnapshot : remoteSnapshot;
                                                        // Closes the losing version without committing it,
                                                        // so both opened versions end up closed.
                                                        snapshotsClient.discardAndClose(snapshot == localSnapshot ? remoteSnapshot : localSnapshot);
                                                    }
                                                }

                                                // Now add to data
                                                if(snapshot != null) {
                                                    try {
                                                        final byte[] bytes = snapshot.getSnapshotContents().readFully();
                                                        save.errorCode = 0;
                                                        save.errorMessage = "";
                                                        // The name comes from the snapshot's metadata,
                                                        // unlike fetchRecord, which echoes back the name the
                                                        // caller gave.
                                                        save.name = snapshot.getMetadata().getUniqueName();
                                                        save.bytes = bytes;
                                                    } catch(IOException e) {
                                                        save.errorCode = 1;
                                                        save.errorMessage = "QueryRecords: Error while reading Snapshot " + e.getMessage();
                                                    }
                                                    // Closes the snapshot without committing, whether or
                                                    // not the read worked.
                                                    snapshotsClient.discardAndClose(snapshot);
                                                } else {
                                                    save.errorCode = 1;
                                                    save.errorMessage = "QueryRecords: Snapshot Is NULL";
                                                }
                                            } else {
                                                save.errorCode = 1;
                                                save.errorMessage = "QueryRecords: Snapshots Client Open Unknown Error";
                                            }

                                            // Failed entries are added too, so one bad record does
                                            // not stop the query from completing.
                                            saves.add(save);

                                            // The report is sent when the last callback brings the
                                            // list to the full count; e.g. with 3 records, the
                                            // third callback to finish sends all 3 entries,
                                            // whatever their order.
                                            if(saves.size() == size) {
                                                Log.d(TAG, "success query");
                                                // The array is sized to the count, so it is filled
                                                // exactly.
                                                ReportUnityQueryRecords(workItemId, saves.toArray(new GooglePlaySaveDetails[size]));
                                                buffer.release();
                                            }
                                        });
                            }
                        } else {
                            // Error
                            GooglePlaySaveDetails save = new GooglePlaySaveDetails();
                            save.errorCode = 1;
                            save.errorMessage = "Load: Buffer Is NULL";
                            saves.add(save);
                            // The list has exactly one entry here, so the one-element array is
                            // filled.
                            ReportUnityQueryRecords(workItemId, saves.toArray(new GooglePlaySaveDetails[1]));
                        }
                    } else {
                        Exception exception = task.getException();
                        if(exception != null && exception.getMessage() != null) {
                            String errorMessage = exception.getMessage();
                            // Logs the raw message; the entry sent to Unity adds the "Load:"
                            // prefix.
                            Log.d(TAG, errorMessage);

                            // Error
                            GooglePlaySaveDetails save = new GooglePlaySaveDetails();
                            save.errorCode = 1;
                            save.errorMessage = "Load: " + errorMessage;
                            saves.add(save);
                            ReportUnityQueryRecords(workItemId, saves.toArray(new GooglePlaySaveDetails[1]));
                        } else {
                            // Error
                            GooglePlaySaveDetails save = new GooglePlaySaveDetails();
                            // Used when load failed without any exception message, so the entry
                            // still carries a non-empty error.
                            save.errorCode = 1;
                            save.errorMessage = "Load: Snapshots Client Load Unknown Error";
                            saves.add(save);
                            ReportUnityQueryRecords(workItemId, saves.toArray(new GooglePlaySaveDetails[1]));
                        }
                    }
                });

        // Returned before any of the callbacks above run; Unity matches the later query callback
        // to the request by this id.
        return workItemId;
    }
}
