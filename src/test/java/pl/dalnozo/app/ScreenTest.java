/*
 * Drives MainActivity's JavaScript bridge the way the page would, against a server run by the
 * StandIn rule. It checks login, work recording with locations, job visits with photos, messages,
 * ending absences, problem reports, inspections, the diagnostic and backup files, and cleanup of
 * downloaded reports. Each test opens the activity with fine and coarse location granted and takes
 * the bridge from the WebView's Android interface. Bridge calls return JSON strings. Work that the
 * bridge hands to activity.work is awaited through settle(), which returns the last JavaScript
 * evaluated into the page. Shared files are read back from the chooser intent, and picker results
 * are fed in through pick().
 */
package pl.dalnozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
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

/** The screen's jobs, through the bridge as the page calls it, against stubs/server.py (jan is on a vacation today). */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The tests rely on jan having an accepted absence from the app that is still ongoing and an
     * accepted l4 absence that ended before today.
     */
    @Rule public StandIn server = new StandIn("--absent");
    private Application app;
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /**
     * The parsed reply holds error on failure, or the state with loggedIn and user on success.
     */
    private JSONObject login(String login, String password) throws Exception {
        return new JSONObject(bridge.login(server.address, login, password));
    }

    /** Waits for the bridge's background work and what it hands to the page. */
    private String settle() throws Exception {
        // Waits on an empty task on activity.work so that work submitted earlier gets to run, then
        // idles the main looper so that what the work posted to the page is delivered.
        activity.work.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private JSONObject absence(String source, boolean ongoing) throws Exception {
        JSONArray absences = new JSONObject(bridge.absences()).getJSONArray("absences");
        for (int index = 0; index < absences.length(); index++) {
            JSONObject absence = absences.getJSONObject(index);
            // The comparison (to_day >= today) == ongoing is evaluated before the &&. The ISO date
            // strings compare in calendar order, so a to_day of today or later counts as ongoing.
            if (absence.getString("source").equals(source) && absence.getString("to_day").compareTo(LocalDate.now().toString()) >= 0 == ongoing
                && absence.getString("status").equals("accepted")) return absence;
        }
        // Fails the test when no accepted absence matches.
        throw new AssertionError("no such absence");
    }

    /** The file that the last share put in the chooser, read through the reports provider. */
    private byte[] shared() throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT, and that intent holds the file URI
        // in EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("pl.dalnozo.app.admin.reports", uri.getAuthority());
        try (InputStream input = app.getContentResolver().openInputStream(uri)) { return input.readAllBytes(); }
    }

    private void pick(Intent data) {
        // peek checks that the pending request is a content picker without consuming it, and
        // getNext then takes it so it can be answered with RESULT_OK and the given data.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test public void logInAndOut() throws Exception {
        // A wrong password yields an error, the right one a logged-in state with the user's name,
        // and logout clears loggedIn.
        assertTrue(login("jan", "zle").has("error"));
        JSONObject state = login("jan", "jan123");
        assertTrue(state.getBoolean("loggedIn"));
        assertEquals("Jan Kowalski", state.getJSONObject("user").getString("name"));
        assertFalse(new JSONObject(bridge.logout()).getBoolean("loggedIn"));
    }

    @Test public void recordWorkWithLocationsOnceTheAbsenceIsEnded() throws Exception {
        login("jan", "jan123");
        // Starting work is refused while the app absence is ongoing.
        assertEquals("Trwa nieobecność. Nie można rozpocząć pracy.", new JSONObject(bridge.record("start")).getString("error"));
        // Ending that absence is only queued, yet it is enough to allow the start below.
        new JSONObject(bridge.endAbsence(absence("app", true).getString("id"))).getBoolean("queued");
        // A start is not recorded at once; it reports locating and waits for a fix.
        assertTrue(new JSONObject(bridge.record("start")).getBoolean("locating"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.06); fix.setLongitude(19.94); fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // After the fix is handled, the recorded event reaches the page.
        assertTrue(settle().contains("\"recorded\""));
        // The recorded start launches the tracking service.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("work", new JSONObject(bridge.state()).getString("state"));
        // Resume is expected to fail while the state is work.
        assertTrue(new JSONObject(bridge.record("resume")).has("error"));
        bridge.record("break");
        // No fix within 8 s: the event goes without a location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        bridge.record("end");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Ending work stops the tracking service once the end's own wait has passed.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSONArray events = Store.get(app).batch().getJSONArray("events");
        // Event 0, the start, carries the fix's latitude, and event 1, the break, carries none.
        assertEquals(50.06, events.getJSONObject(0).getDouble("lat"), 1e-9);
        assertTrue(events.getJSONObject(1).isNull("lat"));
        assertEquals("idle", new JSONObject(bridge.state()).getString("state"));
    }

    @Test public void visitWithPhotosIsQueuedThenSent() throws Exception {
        login("jan", "jan123");
        JSONObject job = new JSONObject(bridge.jobs()).getJSONArray("jobs").getJSONObject(0);
        String visit = UUID.randomUUID().toString();
        // Opens the photo picker for the first job, tagged with a fresh visit id.
        bridge.pickPhotos(job.getString("id"), visit);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // Writes a 64×48 JPEG into the cache to act as the picked photo.
        try (FileOutputStream output = new FileOutputStream(photo)) { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output); }
        pick(new Intent().setData(Uri.fromFile(photo)));
        // Once the pick is processed, the page is told about photos.
        assertTrue(settle().contains("\"photos\""));
        JSONObject added = new JSONArray(bridge.photos(visit)).getJSONObject(0);
        // The stored photo is read back for the visit as a JPEG data URL.
        assertTrue(added.getString("data").startsWith("data:image/jpeg;base64,"));
        JSONObject body = new JSONObject().put("id", visit).put("result", "fixed").put("note", "Wymieniono").put("at", 1000)
            .put("photos", new JSONArray().put(added.getString("id")));
        assertTrue(new JSONObject(bridge.visit(job.getString("id"), body.toString())).getBoolean("queued"));
        // Before sync, the local job list marks the job as queued.
        assertTrue(new JSONObject(bridge.jobs()).getJSONArray("jobs").getJSONObject(0).getBoolean("queued"));
        bridge.sync();
        settle();
        JSONObject sent = new JSONObject(bridge.jobs()).getJSONArray("jobs").getJSONObject(0);
        // After sync, the job is done, the queued mark is gone, the visit keeps the same photo id
        // and the local photos for that visit are removed.
        assertEquals("done", sent.getString("status"));
        assertFalse(sent.has("queued"));
        assertEquals(added.getString("id"), sent.getJSONArray("visits").getJSONObject(0).getJSONArray("photos").getString(0));
        assertEquals(0, new JSONArray(bridge.photos(visit)).length());
    }

    @Test public void messagesListTheServersNotifications() throws Exception {
        login("jan", "jan123");
        // A new intent with the messages extra switches the section to messages.
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("messages", true));
        assertEquals("messages", new JSONObject(bridge.state()).getString("section"));
        assertTrue(settle().startsWith("window.onNative && onNative(\"intent\"")); // the page opens it even if it did last
        JSONArray messages = new JSONObject(bridge.messages()).getJSONArray("notifications");
        // The server is expected to list six notifications for jan.
        assertEquals(6, messages.length());
    }

    @Test public void ongoingAbsenceIsEndedOfflineThenSent() throws Exception {
        login("jan", "jan123");
        // The l4 absence that has already ended cannot be ended from the phone.
        assertTrue(new JSONObject(bridge.endAbsence(absence("l4", false).getString("id"))).has("error"));
        String id = absence("app", true).getString("id");
        assertTrue(new JSONObject(bridge.endAbsence(id)).getBoolean("queued"));
        // The queued end counts as one pending item.
        assertEquals(1, new JSONObject(bridge.state()).getInt("pending"));
        bridge.sync();
        assertTrue(settle().contains("\"synced\""));
        Store store = Store.get(app);
        // Reads the absences straight from the server to check that ended_at is now set for this
        // id.
        JSONArray held = Network.json(store, "/absences", "GET", "", store.token()).getJSONArray("absences");
        for (int index = 0; index < held.length(); index++)
            if (held.getJSONObject(index).getString("id").equals(id)) assertFalse(held.getJSONObject(index).isNull("ended_at"));
        assertEquals(0, new JSONObject(bridge.state()).getInt("pending"));
    }

    @Test public void anEndTheServerRefusesDoesNotHoldBackTheWork() throws Exception {
        login("jan", "jan123");
        assertTrue(new JSONObject(bridge.endAbsence(absence("app", true).getString("id"))).getBoolean("queued"));
        server.stop();
        // The restarted server needs a fresh login before the sync.
        server.start(); // the server no longer holds that absence
        login("jan", "jan123");
        Store.get(app).record("start", System.currentTimeMillis(), null);
        bridge.sync();
        settle();
        // Nothing is left pending: the end the server refuses no longer counts, and the work event
        // is sent.
        assertEquals(0, new JSONObject(bridge.state()).getInt("pending"));
    }

    @Test public void problemReportIsQueuedThenSent() throws Exception {
        login("jan", "jan123");
        // Text that is only spaces around one letter is refused.
        assertTrue(new JSONObject(bridge.report("  a ")).has("error"));
        assertTrue(new JSONObject(bridge.report("GPS nie działa w telefonie.")).getBoolean("queued"));
        assertEquals(1, new JSONObject(bridge.state()).getInt("pending"));
        bridge.sync();
        settle();
        // The queued report is sent by the sync, leaving nothing pending.
        assertEquals(0, new JSONObject(bridge.state()).getInt("pending"));
    }

    @Test public void inspectionsAreEditedWithPhotosAndShared() throws Exception {
        login("admin", "admin123");
        // As admin, creates an inspection; the reply wraps the new record in data.
        JSONObject created = new JSONObject(bridge.inspection("/inspections", "POST", "{\"title\":\"Przegląd kotła\",\"address\":\"ul. Długa 1\"}")).getJSONObject("data");
        String path = "/inspections/" + created.getString("id");
        // Posting to the inspection's own path updates its notes.
        bridge.inspection(path, "POST", "{\"notes\":\"Szczelny\"}");
        assertEquals("Szczelny", new JSONObject(bridge.inspection("/inspections", "GET", "")).getJSONObject("data").getJSONArray("inspections").getJSONObject(0).getString("notes"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploads an 8×8 PNG as base64 without line wraps and keeps the returned photo id.
        String photo = new JSONObject(bridge.inspection(path + "/photo", "POST", new JSONObject().put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString()))
            .getJSONObject("data").getString("id");
        JSONObject image = new JSONObject(bridge.inspection(path + "/photo/" + photo, "GET", ""));
        assertEquals("image/png", image.getString("mime"));
        // The photo comes back with its mime type and the same bytes, base64-encoded in binary.
        assertArrayEquals(png.toByteArray(), Base64.decode(image.getString("binary"), Base64.DEFAULT));
        // pdf returns an empty object and shares the file, whose bytes start with the PDF header.
        assertEquals("{}", bridge.pdf(path + "/pdf/" + created.getString("id")));
        assertTrue(new String(shared(), "ISO-8859-1").startsWith("%PDF"));
        // A catalog PDF path is shared the same way.
        bridge.pdf("/inspections/catalog/mieszkanie.pdf");
        assertTrue(new String(shared(), "ISO-8859-1").startsWith("%PDF"));
        String export = new JSONObject(bridge.inspection(path + "/export", "GET", "")).getJSONObject("data").toString();
        // The export JSON goes to copy as base64 of its UTF-8 bytes, and the shared file decodes
        // back to the same title.
        assertEquals("{}", bridge.copy(Base64.encodeToString(export.getBytes("UTF-8"), Base64.NO_WRAP)));
        assertEquals("Przegląd kotła", new JSONObject(new String(shared(), "UTF-8")).getString("title"));
        bridge.inspection(path + "/delete", "POST", "");
        // After deletion the inspection is listed only when deleted=1 is asked for.
        assertEquals(1, new JSONObject(bridge.inspection("/inspections?deleted=1", "GET", "")).getJSONObject("data").getJSONArray("inspections").length());
        // A create with an empty body is refused with status 400.
        assertEquals(400, new JSONObject(bridge.inspection("/inspections", "POST", "{}")).getInt("status"));
    }

    @Test public void diagnosticArchiveIsSharedForEmployeesOnly() throws Exception {
        login("admin", "admin123");
        // An admin account gets an error instead of an archive.
        assertEquals("Eksport wykonaj na koncie pracownika.", new JSONObject(bridge.diagnostic()).getString("error"));
        login("jan", "jan123");
        Store.get(app).record("start", 1000, null);
        assertTrue(new JSONObject(bridge.diagnostic()).getString("name").endsWith(".zip"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(shared()))) {
            // The start event recorded at time 1000 must appear in events.jsonl, the archive's
            // first entry.
            assertEquals("events.jsonl", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("\"type\":\"start\""));
        }
    }

    @Test public void adminUploadsABackup() throws Exception {
        login("admin", "admin123");
        File backup = new File(app.getCacheDir(), "kopia.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("events.json"));
            // One start event in events.json is expected to be restored, reported to the page as
            // restored:1.
            zip.write("[{\"id\":\"e1\",\"type\":\"start\",\"at\":1000,\"lat\":null,\"lng\":null,\"accuracy\":null,\"mock\":false}]".getBytes());
        }
        bridge.pickBackup();
        pick(new Intent().setData(Uri.fromFile(backup)));
        assertTrue(settle().contains("\"restored\":1"));
    }

    @Test public void downloadedFilesAreRemovedOnRequestAndTidiedAfterSync() throws Exception {
        login("jan", "jan123");
        File reports = new File(app.getCacheDir(), "reports");
        reports.mkdirs();
        File old = new File(reports, "raport-jan-2026-01.xlsx"), recent = new File(reports, "rkw-daily-jan.zip");
        for (File file : new File[] { old, recent }) try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[100]); }
        // old is eight days old and recent two hours old, and each holds 100 bytes, so storage
        // reports 200 bytes that can be removed.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3_600_000L);
        recent.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L);
        assertEquals(200, new JSONObject(bridge.storage()).getLong("available"));
        bridge.sync();
        settle();
        // The sync's tidy-up removes the eight-day-old file but keeps the recent one.
        assertFalse(old.exists());
        // clean then removes the remaining file on request and reports its 100 bytes.
        assertEquals(100, new JSONObject(bridge.clean()).getLong("removed"));
        assertFalse(recent.exists());
    }
}
