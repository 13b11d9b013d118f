/*
 * Uses Robolectric to run the jobs that need no server: the tracking service storing a GPS point,
 * tracking resumed after a restart depending on which location permissions are granted, the
 * settings check dialog, and the break, long-shift and sync reminders. Before each test an
 * employee is logged in to a local address whose port refuses connections. Permissions are granted
 * through the application shadow. Results are read back from the store's batch, the notification
 * manager shadow, the alarm manager shadow, the started-service queue or the latest dialog.
 */
package pl.dalnozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that run on the phone alone: GPS route, resume, settings check and the reminders. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * HOUR is 60 × 60,000 = 3,600,000 ms.
     */
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE;
    private Application app;
    private Store store;
    private NotificationManager notifications;

    /**
     * Runs before each test, and is also called mid-test to log back in after a logout.
     */
    @Before public void employee() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = Store.get(app);
        // Port 1 refuses at once: a sync that the app starts on its own fails fast.
        store.login("http://127.0.0.1:1", "token", new JSONObject().put("id", "u1").put("name", "Jan").put("role", "employee"));
        notifications = app.getSystemService(NotificationManager.class);
    }

    private void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    @Test public void trackingServiceStoresTheRouteWhileWorkLasts() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        store.record("start", System.currentTimeMillis(), null);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The provider is off while the service is created, so the test covers a service that
        // starts before GPS is available.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        assertTrue(TrackingService.active);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // switched on once work goes
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.23); fix.setLongitude(21.01); fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Runs pending main-looper work so the fix is handled before the batch is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first pending point is expected to be this fix, with its provider stored as gps.
        JSONObject point = store.batch().getJSONArray("points").getJSONObject(0);
        assertEquals(52.23, point.getDouble("lat"), 1e-9);
        assertEquals("gps", point.getString("provider"));
        // Destroying the service is expected to clear the static active flag.
        service.destroy();
        assertFalse(TrackingService.active);
    }

    @Test public void resumeRestartsTrackingOnlyWithBackgroundLocation() throws Exception {
        store.logout();
        Robolectric.buildActivity(MainActivity.class).setup();
        // While logged out, opening the activity is expected to show the auto-resume dialog.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Automatyczne wznowienie po restarcie", shadowOf(asked).getTitle().toString());
        // Logs back in and starts work, so there is tracking to resume.
        employee();
        store.record("start", System.currentTimeMillis(), null);
        Robolectric.buildActivity(MainActivity.class).setup(); // no location permission: no service (Android 14 would end the app)
        assertNull(shadowOf(app).getNextStartedService());
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingResume.resume(app);
        // With fine location but no background location, resume starts nothing and posts
        // notification 79 instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(notifications).getNotification(79));
        Robolectric.buildActivity(MainActivity.class).setup(); // opening the app resumes it
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once background location is granted, resume starts the service itself.
        TrackingResume.resume(app);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void settingsCheckListsWhatIsMissingOnResume() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sprawdź ustawienia Firmotakt", shadowOf(dialog).getTitle().toString());
        // No permission is granted in this test, so fine location heads the list of missing
        // settings.
        assertEquals("Dokładna lokalizacja — zezwól", shadowOf(dialog).getItems()[0].toString());
    }

    @Test public void breakAlarmNotifiesOnceThePaidBreakIsUsed() throws Exception {
        long now = System.currentTimeMillis();
        // Work started an hour ago and the break 20 minutes ago, so the break has run past the 15
        // paid minutes named in the title.
        store.record("start", now - HOUR, null);
        store.record("break", now - 20 * MINUTE, null);
        new BreakReceiver().onReceive(app, new Intent(app, BreakReceiver.class));
        assertEquals("Wykorzystano 15 minut płatnej przerwy", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
        long next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        // The receiver is expected to schedule its next check within two minutes of now.
        assertTrue(next > now && next <= now + 2 * MINUTE);
        store.record("resume", now, null);
        BreakReceiver.schedule(app);
        // After resume, rescheduling is expected to cancel the break notification.
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test public void longShiftReminderFromTheEighthHour() throws Exception {
        // The start is 9 h 20 min ago, so the title counts 9 hours and the next reminder falls at
        // start + 10 h.
        long start = System.currentTimeMillis() - 9 * HOUR - 20 * MINUTE;
        store.record("start", start, null);
        new WorkReminderReceiver().onReceive(app, new Intent());
        assertEquals("Praca trwa już 9 godzin", shadowOf(shadowOf(notifications).getNotification(3)).getContentTitle());
        assertEquals(start + 10 * HOUR, WorkReminderReceiver.nextAt(start, System.currentTimeMillis()));
        notifications.cancelAll();
        WorkReminderReceiver.schedule(app);
        // Rescheduling within the same hour must not post notification 3 again.
        assertNull("same hour notified again", shadowOf(notifications).getNotification(3));
    }

    @Test public void syncReminderAfterFiveDaysWithoutSync() throws Exception {
        // The last successful sync for user u1 is dated six days back.
        app.getSharedPreferences("syncReminder", 0).edit().putLong("u1.success", System.currentTimeMillis() - 6 * 24 * HOUR).commit();
        new SyncReminderReceiver().onReceive(app, new Intent());
        assertEquals("Czas na synchronizację", shadowOf(shadowOf(notifications).getNotification(6)).getContentTitle());
        SyncReminderReceiver.completed(app);
        // Marking a sync completed is expected to cancel notification 6.
        assertNull(shadowOf(notifications).getNotification(6));
    }
}
