/*
 * Tests GooglePlaySaveManager with SnapshotsClient hooks that queue conflicts and make a resolve
 * fail. Each call returns a work item id, and result() idles the main looper so the listeners run
 * before it reads the payload. Saved records carry over between tests, so counts are taken
 * relative to what is already there, and the first test clears everything first.
 */
package com.jalnorix.tech.googleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.games.SnapshotsClient;
import com.jalnorix.spaceland.extras.AppTest;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

public class GooglePlaySaveManagerTest extends AppTest {

    private final GooglePlaySaveManager saves = GooglePlaySaveManager.getInstance();

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The payload Unity gets for a call, once its listeners have run. */
    private Object result(String workItemId) {
        idle();
        return saves.getResult(workItemId);
    }

    private Object[] records() {
        // An empty filter, which the tests expect to list every record.
        return (Object[]) result(saves.queryRecords(""));
    }

    @Test
    public void recordsAreSavedFetchedListedAndDeleted() throws Exception {
        // Deletes records left by earlier tests so the count can start at 0.
        for (Object record : records()) {
            result(saves.deleteRecord((String) field(record, "name")));
        }
        assertEquals(0, records().length);

        String saved = saves.save("slot 1", bytes("level 4"));
        assertEquals(0, field(result(saved), "errorCode"));
        assertEquals(saved, sent("_PPGooglePlaySave_Callback_Save"));
        result(saves.save("slot 2", bytes("level 9")));

        Object fetched = result(saves.fetchRecord("slot 1"));
        assertEquals(0, field(fetched, "errorCode"));
        assertArrayEquals(bytes("level 4"), (byte[]) field(fetched, "bytes"));

        Set<String> names = new TreeSet<>();
        for (Object record : records()) {
            names.add(field(record, "name") + "=" + new String((byte[]) field(record, "bytes"), StandardCharsets.UTF_8));
        }
        // TreeSet and Set.of compare by content, so the order in which records come back does not
        // matter.
        assertEquals(Set.of("slot 1=level 4", "slot 2=level 9"), names);

        assertEquals(0, field(result(saves.deleteRecord("slot 1")), "errorCode"));
        assertEquals(1, records().length);

        // Neither sent() nor getResult is preceded by an idle, so the account status must be
        // reported synchronously.
        String status = saves.requestAccountStatus();
        assertEquals(status, sent("_PPGooglePlaySave_Callback_RequestAccountStatus"));
        assertEquals(1, field(saves.getResult(status), "accountStatus"));
    }

    @Test
    public void conflictsKeepTheNewerAndATieKeepsTheLocal() throws Exception {
        // Local modified 1200 against remote 1500: the newer remote copy is kept.
        SnapshotsClient.addConflict("conflict", 1200, bytes("local"), 1500, bytes("remote"));
        assertArrayEquals(bytes("remote"), (byte[]) field(result(saves.fetchRecord("conflict")), "bytes"));

        SnapshotsClient.addConflict("conflict", 1500, bytes("local"), 1200, bytes("remote"));
        assertArrayEquals(bytes("local"), (byte[]) field(result(saves.fetchRecord("conflict")), "bytes"));

        // Equal times of 1500 keep the local copy.
        SnapshotsClient.addConflict("conflict", 1500, bytes("local"), 1500, bytes("remote"));
        assertArrayEquals(bytes("local"), (byte[]) field(result(saves.fetchRecord("conflict")), "bytes"));
    }

    @Test
    public void conflictsPastFiveRetriesAreGivenUp() throws Exception {
        // Five queued conflicts stay within the retry limit, so the save still succeeds.
        for (int i = 0; i < 5; i++) {
            SnapshotsClient.addConflict("endless", i, bytes("local"), i + 1, bytes("remote"));
        }
        assertEquals(0, field(result(saves.save("endless", bytes("mine"))), "errorCode"));

        // Six conflicts exceed the limit: the save gives error 1 and a message prefixed with the
        // operation name.
        for (int i = 0; i < 6; i++) {
            SnapshotsClient.addConflict("endless", i, bytes("local"), i + 1, bytes("remote"));
        }
        Object saved = result(saves.save("endless", bytes("mine")));

        assertEquals(1, field(saved, "errorCode"));
        assertEquals("Save: Snapshots Client Could Not Resolve Conflict", field(saved, "errorMessage"));
    }

    @Test
    public void aFailedResolveIsReportedAsAnError() throws Exception {
        String[] names = {"Save", "Delete", "Fetch"};
        for (String name : names) {
            // Each operation meets one conflict whose resolve is made to fail; its message must
            // start with that operation's name.
            SnapshotsClient.addConflict("unresolved", 1, bytes("local"), 2, bytes("remote"));
            SnapshotsClient.failNextResolve();
            String workItemId = name.equals("Save") ? saves.save("unresolved", bytes("mine"))
                    : name.equals("Delete") ? saves.deleteRecord("unresolved") : saves.fetchRecord("unresolved");

            assertEquals(name + ": Snapshots Client Could Not Resolve Conflict", field(result(workItemId), "errorMessage"));
        }
    }

    @Test
    public void queriesStartedTogetherEachReportEveryRecord() throws Exception {
        result(saves.save("together", bytes("both")));
        int count = records().length;

        // Two queries are started before any idle; each must still report the full count, not
        // share or split the records.
        String first = saves.queryRecords("");
        String second = saves.queryRecords("");

        assertEquals(count, ((Object[]) result(first)).length);
        assertEquals(count, ((Object[]) result(second)).length);
    }

    @Test
    public void fetchAndQueryCloseTheSnapshotsTheyOpen() throws Exception {
        result(saves.save("closed", bytes("once")));
        // Counted after the save, so fetching and a query that meets a conflict must leave the
        // open count unchanged.
        int open = SnapshotsClient.openCount();

        result(saves.fetchRecord("closed"));
        SnapshotsClient.addConflict("closed", 1, bytes("local"), 2, bytes("remote"));
        records();

        assertEquals(open, SnapshotsClient.openCount());
    }
}
