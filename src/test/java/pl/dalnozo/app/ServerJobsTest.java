/*
 * Runs the jobs that talk to a server run by the StandIn rule, with jan logged in before each
 * test. It covers syncing events and points, scheduling and running the sync job, the notice after
 * repeated failures, job and request notifications, update notices, failure kinds, recovering
 * events after a server restore, and setting aside rejected offline operations. held() posts the
 * current local batch to /sync and returns the events the server sends back. syncFails() runs a
 * sync that must throw and returns the syncErrorKind it left in local state.
 */
package pl.dalnozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that talk to the server, against stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final long HOUR = 3_600_000, DAY = 24 * HOUR;
    @Rule public StandIn server = new StandIn();
    private Application app;
    private Store store;
    private NotificationManager notifications;

    @Before public void employee() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = server.login(app, "jan", "jan123");
        notifications = app.getSystemService(NotificationManager.class);
    }

    private String text(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Returns null when no notification with that id is posted, otherwise its EXTRA_TEXT.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private JSONArray held() throws Exception {
        return Network.json(store, "/sync", "POST", store.batch().toString(), store.token()).getJSONArray("events");
    }

    private String syncFails() throws Exception {
        try { SyncCoordinator.sync(app); } catch (Exception expected) { return store.local().getString("syncErrorKind"); }
        throw new AssertionError("sync did not fail");
    }

    private String openJob() throws Exception {
        return Network.json(store, "/jobs", "GET", "", store.token()).getJSONArray("jobs").getJSONObject(0).getString("id");
    }

    private static String visit(String result, String... photos) throws Exception {
        // Each visit gets a random id, at is fixed at 1000, and photos lists the given ids, which
        // is none by default.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("result", result).put("note", "Wizyta").put("at", 1000)
            .put("photos", new JSONArray(photos)).toString();
    }

    @Test public void syncSendsEventsAndPointsAndMergesTheServersEvents() throws Exception {
        store.record("start", System.currentTimeMillis() - HOUR, null);
        Location fix = new Location("gps"); fix.setLatitude(52.2); fix.setLongitude(21.0); fix.setTime(System.currentTimeMillis());
        store.point(fix);
        SyncCoordinator.sync(app);
        assertEquals(0, store.pending());
        // One event plus one point make a sent count of 2.
        assertEquals(2, SyncCoordinator.progress().getInt("sent"));
        assertEquals("work", store.state());
        assertEquals("", store.local().getString("syncError"));
        // After the sync the state stays work, syncError is empty and four absences are cached.
        assertEquals(4, WorkforceOffline.cached(store).getJSONArray("absences").length());
        assertEquals(1, held().length());
    }

    @Test public void syncJobIsScheduledAndRunsSyncAndPolls() throws Exception {
        SyncJob.schedule(app);
        SyncJob.request(app);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Job 73 is the periodic sync and job 74 is the one-off request.
        assertTrue(scheduler.getPendingJob(73).isPeriodic());
        assertFalse(scheduler.getPendingJob(74).isPeriodic());
        store.record("start", System.currentTimeMillis(), null);
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(job.onStartJob(null));
        // onStartJob returns true because the work continues on another thread, so the test polls
        // for jobFinished for up to 200 × 50 ms = 10 s.
        for (int wait = 0; wait < 200 && !shadowOf(job).getIsJobFinished(); wait++) Thread.sleep(50);
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(0, store.pending());
        assertNotNull(shadowOf(notifications).getNotification(87));
    }

    @Test public void threeConnectionFailuresNotifyOnceAndTheNoticeIsSentLater() throws Exception {
        String user = store.user().getString("id");
        // The last success for this user is dated two days back.
        app.getSharedPreferences("syncReminder", 0).edit().putLong(user + ".success", System.currentTimeMillis() - 2 * DAY).commit();
        server.stop();
        assertEquals("connection", syncFails());
        assertEquals("connection", syncFails());
        assertNull(shadowOf(notifications).getNotification(77));
        syncFails();
        // Two failures post nothing, and the third posts notification 77 with SyncIssues.MESSAGE.
        assertEquals(SyncIssues.MESSAGE, text(77));
        assertTrue(SyncIssues.required(app));
        notifications.cancelAll();
        syncFails();
        // A fourth failure after the notice was dismissed does not post it again.
        assertNull(shadowOf(notifications).getNotification(77));
        server.start();
        store = server.login(app, "jan", "jan123");
        SyncCoordinator.sync(app);
        assertFalse(SyncIssues.required(app));
        // After a successful sync the notice is no longer required, and its queue, kept in
        // preferences named from the server's hash and the user id, is empty.
        assertEquals("[]", app.getSharedPreferences("syncIssues-" + store.server().hashCode() + "-" + user, 0).getString("queue", ""));
    }

    @Test public void jobReminderCountsOpenJobsWithQueuedVisitsApplied() throws Exception {
        RequestNotifications.poll(app);
        new JobReminder().onReceive(app, null);
        // Polling arms the reminder, and its title counts two open jobs.
        assertEquals("Firmotakt — otwarte zadania: 2", shadowOf(shadowOf(notifications).getNotification(86)).getContentTitle());
        long at = app.getSharedPreferences("job-alarm", 0).getLong("at", 0);
        // The stored alarm time falls at hour 8, Warsaw time.
        assertEquals(8, Instant.ofEpochMilli(at).atZone(ZoneId.of("Europe/Warsaw")).getHour());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE returns the PendingIntent already armed instead of making a new one.
        PendingIntent armed = PendingIntent.getBroadcast(app, 86, new Intent(app, JobReminder.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        alarms.cancel(armed); armed.cancel(); // a restart clears the alarm
        RequestNotifications.poll(app);
        // Polling again re-arms the cleared alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        OfflineOperations.queue(store, "/jobs/" + openJob() + "/visits", visit("fixed"));
        new JobReminder().onReceive(app, null);
        // A queued visit on the first open job lowers the count to one.
        assertEquals("Firmotakt — otwarte zadania: 1", shadowOf(shadowOf(notifications).getNotification(86)).getContentTitle());
    }

    @Test public void requestNotificationsNotifyNewItemsOnce() throws Exception {
        RequestNotifications.poll(app);
        assertEquals("Nowe wiadomości: 3", text(31));
        assertEquals("Nowe powiadomienia o zadaniach: 2", text(87));
        notifications.cancelAll();
        RequestNotifications.poll(app);
        assertNull(shadowOf(notifications).getNotification(31));
        // After cancelAll, a second poll posts nothing for items already notified.
        assertNull(shadowOf(notifications).getNotification(87));
    }

    @Test public void updateNoticeAboveVersion50() throws Exception {
        UpdateNotifications.poll(app);
        // The default server offers no update.
        assertNull(shadowOf(notifications).getNotification(32));
        // A second server advertises version code 51, which is above 50.
        StandIn newer = new StandIn("--version-code", "51", "--version-name", "0.3.50");
        newer.start();
        try {
            store = newer.login(app, "jan", "jan123");
            UpdateNotifications.poll(app);
            assertEquals("Pobierz wersję 0.3.50", text(32));
            // The download intent points at the apk path on the newer server.
            assertEquals(Uri.parse(newer.address + "/pobierz/administrator.apk"), UpdateNotifications.download(app).getData());
        } finally { newer.stop(); }
    }

    @Test public void failedSyncsRecordTheirKind() throws Exception {
        String token = store.token();
        store.login(store.server(), "expired", store.user());
        // With the token set to expired, the sync fails with kind login and the matching message.
        assertEquals("login", syncFails());
        assertEquals("Zaloguj się ponownie. Dane pozostają na telefonie.", store.local().getString("syncError"));
        // Restores the real token.
        store.login(store.server(), token, store.user());
        OfflineOperations.queue(store, "/jobs/" + openJob() + "/visits", visit("fixed", "missing-photo"));
        assertEquals("data", syncFails());
        // A visit naming a photo that was never stored fails as data and stays queued.
        assertEquals(1, OfflineOperations.pending(store));
        store.getWritableDatabase().execSQL("DELETE FROM operation_outbox");
        store.getWritableDatabase().execSQL("INSERT INTO events VALUES('bad','lunch',1,NULL,NULL,NULL,0)");
        // Clears the outbox and inserts an event of type lunch directly, which makes the sync fail
        // with kind server.
        assertEquals("server", syncFails());
    }

    @Test public void restoredServerGetsTheArchivedEventsBack() throws Exception {
        store.record("start", System.currentTimeMillis() - HOUR, null);
        SyncCoordinator.sync(app);
        // The first sync leaves a generation in the store.
        String generation = store.generation();
        File zip = new File(app.getCacheDir(), "backup.zip");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("events.json"));
            output.write("[]".getBytes());
        }
        store = server.login(app, "admin", "admin123");
        // As admin, restores an empty backup, so the server holds no events.
        assertEquals(0, Network.uploadBackup(app, store, Uri.fromFile(zip)).getInt("restored"));
        store = server.login(app, "jan", "jan123");
        SyncCoordinator.sync(app);
        assertNotEquals(generation, store.generation());
        assertEquals(0, store.recoveryBatch().length());
        // The next sync sees a new generation and sends the archived event back, leaving the
        // recovery batch empty and one event on the server.
        assertEquals(1, held().length());
    }

    @Test public void rejectedOperationIsSetAsideAndTheNextIsSent() throws Exception {
        String job = openJob();
        OfflineOperations.queue(store, "/jobs/" + job + "/visits", visit("broken"));
        OfflineOperations.queue(store, "/jobs/" + job + "/visits", visit("fixed"));
        SyncCoordinator.sync(app);
        // The broken visit is set aside and the fixed one is still sent, so nothing stays pending.
        assertEquals(0, OfflineOperations.pending(store));
        try (Cursor rejected = store.getReadableDatabase().rawQuery("SELECT error FROM operation_rejected", null)) {
            assertTrue(rejected.moveToFirst());
            // The set-aside row keeps a non-empty error.
            assertFalse(rejected.getString(0).isEmpty());
        }
        JSONObject sent = Network.json(store, "/jobs", "GET", "", store.token()).getJSONArray("jobs").getJSONObject(0);
        assertEquals("done", sent.getString("status"));
        // The job holds only the accepted visit.
        assertEquals(1, sent.getJSONArray("visits").length());
    }
}
