/*
 * Hosts the app's web page and answers its bridge calls from local storage, the network and system
 * services. Bridge methods run on the WebView's own background thread and return at once. Slower
 * work runs on the single-thread executor `work` or in a callback, and reports back through
 * page(). The photo pick spans several calls: pickPhotos stores the job and visit in photoJob and
 * photoVisit, pick() opens the picker, and onActivityResult reads those fields to hand the chosen
 * URIs on. onCreate must run first, since it creates the WebView that page() uses.
 */
package pl.dalnozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's screen: assets/index.html in a WebView, with the bridge below registered as
 * "Android". Every bridge method answers JSON text, a failure as {"error": message}; work that
 * waits (a location, a sync, a picked file) answers later through the page's onNative(name, json).
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three pick flows apart
     * by them, and pick() allows several files only for PHOTOS.
     */
    private static final int PHOTOS = 1;
    private static final int BACKUP = 2;
    private static final int FILE = 3;
    private final PermissionCheck permissions = new PermissionCheck();
    /**
     * One thread, so uploads and syncs queued here run one at a time, in the order they were
     * submitted.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    private WebView web;
    /**
     * Job and visit of the last pickPhotos call, read when the picker returns; both start empty.
     */
    private String photoJob = "";
    private String photoVisit = "";
    /**
     * Callback of the page's pending file input. It must receive exactly one value, so a replaced
     * callback is first answered with null, and the field is cleared once answered.
     */
    private ValueCallback<Uri[]> chosen;

    private interface Call { Object run() throws Exception; }

    /**
     * Turns a call into JSON text: a null result becomes {}, another result its toString, and an
     * exception an object whose message is JSON-quoted. A null message gets a fixed fallback text.
     * Example: a call throwing Exception("x") yields {"error":"x"}.
     */
    static String answer(Call call) {
        try {
            Object result = call.run();
            return result == null ? "{}" : result.toString();
        } catch (Exception error) {
            return "{\"error\":" + JSONObject.quote(error.getMessage() == null ? "Nieznany błąd." : error.getMessage()) + "}";
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, so window.Android is already there when the page loads.
        web.addJavascriptInterface(new Bridge(), "Android");
        // The page's <input type=file> (an inspection's photo) opens the system picker.
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true takes charge of the callback; the picker's answer comes back under
            // FILE in onActivityResult.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (chosen != null) chosen.onReceiveValue(null);
                chosen = callback;
                startActivityForResult(params.createIntent(), FILE);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        BreakReceiver.channels(this);
        SyncJob.schedule(this);
        // A mutable copy, because List.of is immutable and the notification permission may be
        // appended on API 33 and later.
        List<String> asked = new ArrayList<>(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (Build.VERSION.SDK_INT >= 33) asked.add(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is not awaited here, so onResume checks located() before it starts the
        // service.
        requestPermissions(asked.toArray(new String[0]), 81);
        TrackingResume.permission(this);
    }

    @Override protected void onResume() {
        super.onResume();
        permissions.check(this);
        // Opening the app resumes tracking that could not come back by itself; the service checks the state.
        if (TrackingResume.needed(Store.get(this)) && located()) startForegroundService(new Intent(this, TrackingService.class));
        // Sent on every return to the foreground, including the first resume right after onCreate.
        page("refresh", "{}");
    }

    /** Android 14 ends the app when the location service starts without a location permission. */
    private boolean located() {
        // Either grant is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the section lookup in state(), see this
        // intent's jobs or messages extra instead of the one that created the activity.
        setIntent(intent);
        // Carries no data; the extras reach the page only through state().
        page("intent", "{}");
    }

    @Override protected void onDestroy() {
        // Tasks already queued still run after shutdown, but the executor accepts no new ones.
        work.shutdown();
        super.onDestroy();
    }

    private void page(String name, String json) {
        // evaluateJavascript has to run on the UI thread, hence runOnUiThread. The
        // `window.onNative &&` guard skips the call while the page has not defined onNative, for
        // example for a refresh sent before loading ends. The name is quoted, but json is pasted
        // in as script text, so it must be valid JSON; callers pass answer() output or a literal
        // {}.
        runOnUiThread(() -> web.evaluateJavascript("window.onNative && onNative(" + JSONObject.quote(name) + "," + json + ")", null));
    }

    private void pick(String type, int request) {
        // Posted to the UI thread because bridge methods call it from their own thread.
        // CATEGORY_OPENABLE limits the choice to files that can be opened as streams.
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request == PHOTOS), request));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The page's file input is answered first, for any result including a cancel, where
        // parseResult gives null. Neither PHOTOS nor BACKUP matches FILE, so such a result starts
        // no upload below.
        if (request == FILE && chosen != null) {
            chosen.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            chosen = null;
        }
        // A cancelled or empty pick ends here, and photoJob and photoVisit keep their values.
        if (result != RESULT_OK || data == null) return;
        Store store = Store.get(this);
        List<Uri> picked = new ArrayList<>();
        // Several files come as ClipData and a single one may come only through getData, so both
        // are read. Example: three photos give three URIs from ClipData.
        if (data.getClipData() != null) for (int index = 0; index < data.getClipData().getItemCount(); index++) picked.add(data.getClipData().getItemAt(index).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        if (picked.isEmpty()) return;
        // Copied into locals, so the queued task uses the values from when the result arrived, not
        // those of a later pickPhotos.
        String job = photoJob, visit = photoVisit;
        // The result, or the error JSON, reaches the page as "photos".
        if (request == PHOTOS) work.execute(() -> page("photos", answer(() -> JobPhotos.add(this, store, job, visit, picked))));
        // Only the first URI is used, since a backup pick allows just one file.
        if (request == BACKUP) work.execute(() -> page("backup", answer(() -> Network.uploadBackup(this, store, picked.get(0)))));
    }

    /** What the page calls as window.Android. */
    final class Bridge {
        private final Store store = Store.get(MainActivity.this);

        /**
         * Extends store.local() with account, shift and sync fields. loggedIn is true exactly when
         * a token is stored. The section checks jobs before messages, and is empty when neither
         * extra is set.
         */
        @JavascriptInterface public String state() {
            return answer(() -> {
                Intent intent = getIntent();
                return store.local().put("server", store.server()).put("user", store.user()).put("loggedIn", !store.token().isEmpty())
                    .put("shiftStartedAt", store.shiftStartedAt()).put("sync", SyncCoordinator.progress())
                    .put("syncIssue", SyncIssues.required(MainActivity.this) ? SyncIssues.MESSAGE : "").put("admin", BuildConfig.ADMIN_APP)
                    .put("section", intent.getBooleanExtra("jobs", false) ? "jobs" : intent.getBooleanExtra("messages", false) ? "messages" : "");
            });
        }

        @JavascriptInterface public String login(String server, String login, String password) {
            return answer(() -> {
                // Only the server and the login are trimmed; the password is sent as typed.
                String address = server.trim();
                // The new address is stored, with an empty token and user, before the request. If
                // /login fails, that empty session stays and the error reaches the page.
                store.login(address, "", new JSONObject());
                JSONObject session = Network.json(store, "/login", "POST", new JSONObject().put("login", login.trim()).put("password", password).toString(), "");
                // The answer must carry token and user; a missing key throws JSONException, which
                // answer() reports.
                store.login(address, session.getString("token"), session.getJSONObject("user"));
                BreakReceiver.schedule(MainActivity.this);
                SyncJob.request(MainActivity.this);
                // state() already returns JSON text, and answer() passes a String through
                // unchanged.
                return state();
            });
        }

        @JavascriptInterface public String logout() {
            return answer(() -> {
                stopService(new Intent(MainActivity.this, TrackingService.class));
                store.logout();
                BreakReceiver.schedule(MainActivity.this);
                return state();
            });
        }

        /** Checks the step at once; the event is recorded with EventLocation's fix, or none after 8 s. */
        @JavascriptInterface public String record(String type) {
            return answer(() -> {
                // Taken before locating, so the event keeps the time of the tap, not the time the
                // fix arrives.
                long at = System.currentTimeMillis();
                if (type.equals("start")) {
                    // Called only to refresh the absence cache; its JSON answer is discarded.
                    absences(); // the server's absences where it answers, else the cached ones
                    if (WorkforceOffline.blocked(store)) throw new Exception("Trwa nieobecność. Nie można rozpocząć pracy.");
                }
                // store.record checks again when the location arrives, since the state may change
                // in between.
                store.check(type);
                runOnUiThread(() -> new EventLocation(MainActivity.this, location -> recorded(type, at, location)).start());
                return new JSONObject().put("locating", true);
            });
        }

        private void recorded(String type, long at, Location location) {
            // A failed second check or insert reaches the page as an error under "recorded".
            // Tracking starts only for start with a location grant held, and stops for end.
            page("recorded", answer(() -> {
                JSONObject event = store.record(type, at, location);
                if (type.equals("start") && located()) startForegroundService(new Intent(MainActivity.this, TrackingService.class));
                if (type.equals("end")) stopService(new Intent(MainActivity.this, TrackingService.class));
                BreakReceiver.schedule(MainActivity.this);
                SyncJob.request(MainActivity.this);
                return event;
            }));
        }

        @JavascriptInterface public String sync() {
            // Returns {} at once; the page later gets either the fresh local() state or the error,
            // as "synced".
            work.execute(() -> page("synced", answer(() -> { SyncCoordinator.sync(MainActivity.this); return store.local(); })));
            return "{}";
        }

        @JavascriptInterface public String jobs() {
            return answer(() -> {
                // A network failure is swallowed, so the page still gets the cached list; a good
                // answer replaces the cache first. With nothing cached the page gets {}.
                try { OfflineOperations.cache(store, "/jobs", Network.json(store, "/jobs", "GET", "", store.token())); } catch (Exception offline) {}
                return OfflineOperations.cached(store, "/jobs");
            });
        }

        @JavascriptInterface public String pickPhotos(String job, String visit) {
            photoJob = job;
            photoVisit = visit;
            pick("image/*", PHOTOS);
            return "{}";
        }

        @JavascriptInterface public String photos(String visit) {
            return answer(() -> JobPhotos.read(store, visit));
        }

        @JavascriptInterface public String visit(String job, String body) {
            return answer(() -> {
                // queue rejects a path that is not a visit path, and a body without an id, before
                // anything is stored.
                JSONObject queued = OfflineOperations.queue(store, "/jobs/" + job + "/visits", body);
                SyncJob.request(MainActivity.this);
                return queued;
            });
        }

        @JavascriptInterface public String messages() {
            // No offline fallback: a network failure is returned as error JSON.
            return answer(() -> Network.json(store, "/request-notifications", "GET", "", store.token()));
        }

        @JavascriptInterface public String absences() {
            return answer(() -> {
                // Same pattern as jobs(): refresh the cache when possible, then always answer from
                // it.
                try { WorkforceOffline.cache(store, Network.json(store, "/absences", "GET", "", store.token())); } catch (Exception offline) {}
                return WorkforceOffline.cached(store);
            });
        }

        @JavascriptInterface public String endAbsence(String id) {
            // The id goes in both the path and the body, together with the time the page asked to
            // end.
            return answer(() -> queued("/absences/" + id + "/end", new JSONObject().put("id", id).put("at", System.currentTimeMillis())));
        }

        @JavascriptInterface public String report(String description) {
            return answer(() -> queued("/issues", new JSONObject().put("id", UUID.randomUUID().toString()).put("description", description)));
        }

        private JSONObject queued(String path, JSONObject body) throws Exception {
            // Sent by a later sync, which this requests.
            JSONObject result = WorkforceOffline.queue(store, path, body.toString());
            SyncJob.request(MainActivity.this);
            return result;
        }

        @JavascriptInterface public String inspection(String path, String method, String body) {
            return answer(() -> InspectionBridge.request(store, path, method, body));
        }

        @JavascriptInterface public String pdf(String path) {
            // A void action, so the null result makes answer() return {}.
            return answer(() -> { InspectionBridge.pdf(MainActivity.this, store, path); return null; });
        }

        @JavascriptInterface public String copy(String encoded) {
            return answer(() -> { InspectionBridge.copy(MainActivity.this, encoded); return null; });
        }

        @JavascriptInterface public String diagnostic() {
            return answer(() -> {
                File archive = LocalDiagnostic.create(store);
                // share gets only the archive's file name.
                InspectionBridge.share(MainActivity.this, archive.getName(), "application/zip");
                return new JSONObject().put("name", archive.getName());
            });
        }

        @JavascriptInterface public String pickBackup() {
            pick("application/zip", BACKUP);
            return "{}";
        }

        @JavascriptInterface public String storage() {
            return answer(() -> new JSONObject().put("available", CacheFiles.available(getCacheDir(), System.currentTimeMillis())));
        }

        @JavascriptInterface public String clean() {
            // clean's last argument is true here and false in StorageMonitor.tidy.
            return answer(() -> new JSONObject().put("removed", CacheFiles.clean(getCacheDir(), System.currentTimeMillis(), true)));
        }
    }
}
