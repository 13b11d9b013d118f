/*
 * Robolectric tests drive Store through a logged-in employee session created before each test,
 * checking only local storage. They cover the shift-step state machine, how acknowledged events
 * move to the archive, merging a server event list, and queueing the archive again when the
 * generation changes. They also check the break-limit arithmetic and the drain and prompt-timing
 * helpers. Step times are given explicitly, relative to the current clock, so break totals can be
 * computed exactly.
 */
package pl.dalnozo.app;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE;
    private Store store;

    @Before public void login() throws Exception {
        store = Store.get(RuntimeEnvironment.getApplication());
        store.login("http://127.0.0.1:1/", "token", new JSONObject().put("id", "u1").put("role", "employee"));
    }

    private long count(String table) {
        // The table name is concatenated into the SQL, so only the fixed table names in these
        // tests are passed.
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) { cursor.moveToFirst(); return cursor.getLong(0); }
    }

    /**
     * fail throws AssertionError, which catch (Exception) does not swallow, so a step that is
     * wrongly allowed still fails the test.
     */
    private static void refused(Store store, String type) {
        try { store.record(type, System.currentTimeMillis(), null); fail(type + " was allowed"); } catch (Exception expected) {}
    }

    @Test public void stepsFollowTheStateAndRefuseTheOthers() throws Exception {
        assertEquals("http://127.0.0.1:1", store.server());
        assertEquals("idle", store.state());
        refused(store, "break"); refused(store, "resume"); refused(store, "end");
        long now = System.currentTimeMillis();
        Location fix = new Location("gps"); fix.setLatitude(52.2); fix.setLongitude(21.0); fix.setAccuracy(8);
        JSONObject start = store.record("start", now - 2 * HOUR, fix);
        assertEquals(52.2, start.getDouble("lat"), 1e-9);
        assertEquals("work", store.state());
        assertEquals(now - 2 * HOUR, store.shiftStartedAt());
        refused(store, "start"); refused(store, "resume");
        store.record("break", now - HOUR, null);
        assertEquals("break", store.state());
        refused(store, "break");
        store.record("resume", now - HOUR + 10 * MINUTE, null);
        store.record("break", now - 5 * MINUTE, null);
        // One break of 10 minutes, and an ongoing one counted up to now.
        assertEquals(15 * MINUTE, store.shiftBreakState().used(now));
        // Index 1 is the first break, recorded without a location, so its lat is stored as null
        // rather than copied from the start fix.
        assertTrue(store.batch().getJSONArray("events").getJSONObject(1).isNull("lat"));
        store.record("end", now, null);
        assertEquals("idle", store.state());
        assertEquals(0, store.shiftStartedAt());
        // Nothing was acknowledged, so all five steps stay queued: start, break, resume, break and
        // end.
        assertEquals(5, store.pending());
    }

    @Test public void acknowledgeArchivesAndMergeAddsOnlyNewEvents() throws Exception {
        JSONObject start = store.record("start", 1000, null);
        Location fix = new Location("gps"); fix.setTime(1500);
        store.point(fix);
        JSONObject batch = store.batch();
        assertEquals(1, batch.getJSONArray("events").length());
        String point = batch.getJSONArray("points").getJSONObject(0).getString("id");
        // Acknowledging the event and point ids empties both queue tables, but only the event is
        // kept in events_archive.
        store.acknowledge(new JSONObject().put("eventIds", new JSONArray().put(start.getString("id"))).put("pointIds", new JSONArray().put(point)));
        assertEquals(0, count("events")); assertEquals(0, count("points")); assertEquals(1, count("events_archive"));
        // The state is still work after the start event leaves the queue, so the state must also
        // be read from archived events.
        assertEquals("work", store.state());
        JSONObject unsent = store.record("break", 2000, null);
        // The merged list repeats the archived start and the still-queued break; only server-end
        // is new, so the archive grows by one, the queue keeps its one event, and the state
        // becomes idle.
        store.merge(new JSONArray().put(start).put(unsent).put(new JSONObject().put("id", "server-end").put("type", "end").put("at", 3000)
            .put("lat", JSONObject.NULL).put("lng", JSONObject.NULL).put("accuracy", JSONObject.NULL).put("mock", false)));
        assertEquals(2, count("events_archive"));
        assertEquals(1, count("events"));
        assertEquals("idle", store.state());
    }

    @Test public void changedGenerationQueuesTheArchiveForRecovery() throws Exception {
        store.acceptGeneration("g1");
        JSONObject start = store.record("start", 1000, null);
        store.acknowledge(new JSONObject().put("eventIds", new JSONArray().put(start.getString("id"))).put("pointIds", new JSONArray()));
        // Accepting the same generation again, or an empty one, queues nothing for recovery.
        store.acceptGeneration("g1");
        store.acceptGeneration("");
        assertEquals(0, store.recoveryBatch().length());
        // A different generation queues the archived start for recovery, and it counts in
        // pending() until acknowledgeRecovery clears it.
        store.acceptGeneration("g2");
        assertEquals("g2", store.generation());
        JSONArray recovery = store.recoveryBatch();
        assertEquals(start.getString("id"), recovery.getJSONObject(0).getString("id"));
        assertEquals(1, store.pending());
        store.acknowledgeRecovery(new JSONArray().put(start.getString("id")));
        assertEquals(0, store.pending());
    }

    @Test public void breakLimitStepsPastNineAndSixteenHours() {
        // The limit steps just after each boundary: up to 9 hours gives 15 minutes, up to 16 hours
        // gives 30, and beyond that 45.
        assertEquals(15 * MINUTE, ShiftBreakState.limit(9 * HOUR));
        assertEquals(30 * MINUTE, ShiftBreakState.limit(9 * HOUR + 1));
        assertEquals(30 * MINUTE, ShiftBreakState.limit(16 * HOUR));
        assertEquals(45 * MINUTE, ShiftBreakState.limit(16 * HOUR + 1));
        // From 6 hours, the next step comes at 9 hours plus 1 ms, which is 3 hours plus 1 ms away;
        // past 16 hours there is no further step.
        assertEquals(3 * HOUR + 1, ShiftBreakState.untilIncrease(6 * HOUR));
        assertEquals(Long.MAX_VALUE, ShiftBreakState.untilIncrease(16 * HOUR + 1));
    }

    @Test public void drainStopsWhenABatchAcknowledgesNothing() throws Exception {
        int[] left = { 3 };
        // Each batch acknowledges one event, so three rounds empty the queue.
        SyncDrain.run(new SyncDrain.Queue() {
            public int pending() { return left[0]; }
            public int sendBatch() { left[0]--; return 1; }
        });
        assertEquals(0, left[0]);
        try {
            // A batch that acknowledges nothing while one event is pending must throw rather than
            // loop forever.
            SyncDrain.run(new SyncDrain.Queue() { public int pending() { return 1; } public int sendBatch() { return 0; } });
            fail("drained without progress");
        } catch (Exception expected) {}
        // With a first argument of 2 there is no prompt even after five days; with 3, the prompt
        // starts exactly one DAY after 1000.
        assertFalse(SyncIssueTiming.shouldPrompt(2, 0, SyncIssueTiming.DAY * 5));
        assertFalse(SyncIssueTiming.shouldPrompt(3, 1000, 1000 + SyncIssueTiming.DAY - 1));
        assertTrue(SyncIssueTiming.shouldPrompt(3, 1000, 1000 + SyncIssueTiming.DAY));
    }
}
