/*
 * Holds the account and status strings in SharedPreferences, and the work-event log in SQLite.
 * Events move from events (unsent) to events_archive once the server acknowledges them.
 * recovery_queue holds archive copies to resend after a server restore, and points holds GPS fixes
 * until they are acknowledged. The work state is not stored: state() derives it from the newest
 * event across events and archive, and check and record use it to enforce the start, break,
 * resume, end order. Most methods are synchronized on the instance, the same lock
 * OfflineOperations takes.
 */
package pl.dalnozo.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local state: the account and status strings in private preferences, and the work
 * events and GPS points in time.db. One instance per process; callers lock on it.
 */
public final class Store extends SQLiteOpenHelper {
    /**
     * Shared by events, events_archive and recovery_queue, so INSERT ... SELECT * between them
     * lines up column by column.
     */
    private static final String EVENT = "(id TEXT PRIMARY KEY,type TEXT NOT NULL,at INTEGER NOT NULL,lat REAL,lng REAL,accuracy REAL,mock INTEGER NOT NULL)";
    private static final String EVENT_COLUMNS = "id,type,at,lat,lng,accuracy,mock";
    /**
     * UNION also merges rows whose id, type and time match in both tables.
     */
    private static final String ALL_EVENTS = "SELECT id,type,at FROM events UNION SELECT id,type,at FROM events_archive";
    private static Store instance;
    private final Context context;
    private final SharedPreferences prefs;

    private Store(Context context) {
        super(context, "time.db", null, 1);
        this.context = context;
        prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class, so concurrent callers cannot create two helpers.
     */
    public static synchronized Store get(Context context) {
        // One per application: a new Application (as each Robolectric test has) gets its own.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            // The old helper is closed before it is replaced.
            if (instance != null) instance.close();
            instance = new Store(application);
        }
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] { "events", "events_archive", "recovery_queue" }) db.execSQL("CREATE TABLE " + table + EVENT);
        db.execSQL("CREATE TABLE points(id TEXT PRIMARY KEY,at INTEGER NOT NULL,lat REAL NOT NULL,lng REAL NOT NULL,accuracy REAL,provider TEXT,mock INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    public Context context() { return context; }

    public String server() { return prefs.getString("server", ""); }

    public String token() { return prefs.getString("token", ""); }

    public synchronized JSONObject user() {
        try { return new JSONObject(prefs.getString("user", "{}")); } catch (JSONException e) { return new JSONObject(); }
    }

    public synchronized void login(String server, String token, JSONObject user) {
        // Trailing slashes are cut: "host/api//" is stored as "host/api". commit writes before
        // returning, so the next read sees the new session.
        prefs.edit().putString("server", server.replaceAll("/+$", "")).putString("token", token).putString("user", user.toString()).commit();
    }

    // The server address stays for the next login; unsent events stay in the database.
    public synchronized void logout() {
        prefs.edit().remove("token").remove("user").commit();
    }

    public synchronized void updateProfile(JSONObject me) { prefs.edit().putString("user", me.toString()).commit(); }

    public String generation() { return prefs.getString("generation", ""); }

    /** A changed, non-empty generation means the server was restored: the archive is sent again. */
    public synchronized void acceptGeneration(String generation) {
        // An empty value, or the one already held, changes nothing. Since the stored value starts
        // empty, the first non-empty generation also queues the archive.
        if (generation.isEmpty() || generation.equals(generation())) return;
        // INSERT OR IGNORE skips archive rows already waiting in recovery_queue.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO recovery_queue SELECT * FROM events_archive");
        prefs.edit().putString("generation", generation).commit();
    }

    private String text(String key) { return prefs.getString(key, ""); }
    /**
     * commit, so each status write is saved before the call returns.
     */
    private void text(String key, String value) { prefs.edit().putString(key, value).commit(); }
    public String stage() { return text("stage"); }
    public void stage(String value) { text("stage", value); }
    public String workReminderStage() { return text("workReminderStage"); }
    public void workReminderStage(String value) { text("workReminderStage", value); }
    public void syncError(String value) { text("syncError", value); }
    public void syncErrorKind(String value) { text("syncErrorKind", value); }
    public void gpsError(String value) { text("gpsError", value); }

    public synchronized JSONObject local() throws Exception {
        return new JSONObject().put("state", state()).put("syncError", text("syncError")).put("syncErrorKind", text("syncErrorKind"))
            .put("gpsError", text("gpsError")).put("pending", pending());
    }

    /** idle, work or break, from the newest event of events and archive together. */
    public synchronized String state() {
        // Example: with break as the newest event the state is break; with start or resume it is
        // work; with an empty log it is idle.
        try (Cursor cursor = getReadableDatabase().rawQuery(ALL_EVENTS + " ORDER BY at DESC LIMIT 1", null)) {
            if (!cursor.moveToFirst()) return "idle";
            String type = cursor.getString(1);
            // Any type other than end and break counts as work.
            return type.equals("end") ? "idle" : type.equals("break") ? "break" : "work";
        }
    }

    public synchronized long shiftStartedAt() {
        if (state().equals("idle")) return 0;
        // The latest start in the whole log, which is the current shift's start whenever the state
        // is not idle.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(at) FROM (" + ALL_EVENTS + ") WHERE type='start'", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public synchronized ShiftBreakState shiftBreakState() {
        long startedAt = shiftStartedAt();
        List<long[]> breaks = new ArrayList<>();
        // Events are read in time order: each break opens a period, and a later resume closes the
        // last one. Example: break at 10 and resume at 25 give {10,25}, and a break with no resume
        // stays {t,0}. A resume before any break in the shift is ignored. When idle, startedAt is
        // 0, so the whole log is read.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT type,at FROM (" + ALL_EVENTS + ") WHERE at>=? ORDER BY at", new String[] { String.valueOf(startedAt) })) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals("break")) breaks.add(new long[] { cursor.getLong(1), 0 });
                else if (cursor.getString(0).equals("resume") && !breaks.isEmpty()) breaks.get(breaks.size() - 1)[1] = cursor.getLong(1);
            }
        }
        return new ShiftBreakState(startedAt, breaks);
    }

    /** Throws when the state does not allow the step: start when idle, break from work, resume from a break, end from either. */
    public synchronized void check(String type) throws Exception {
        String state = state();
        // An unknown type throws before the state is compared.
        boolean allowed = switch (type) {
            case "start" -> state.equals("idle");
            case "break" -> state.equals("work");
            case "resume" -> state.equals("break");
            case "end" -> !state.equals("idle");
            default -> throw new Exception("Nieznane zdarzenie.");
        };
        // The message names the current state, not the refused step.
        if (!allowed) throw new Exception(state.equals("idle") ? "Praca nie jest rozpoczęta." : state.equals("break") ? "Trwa przerwa." : "Praca już trwa.");
    }

    /** Records a work event at the given time, with its location when one was found. */
    public synchronized JSONObject record(String type, long at, Location location) throws Exception {
        // Checked again under the lock, since the state may have changed after the caller's own
        // check.
        check(type);
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        values.put("type", type);
        values.put("at", at);
        if (location != null) {
            values.put("lat", location.getLatitude());
            values.put("lng", location.getLongitude());
            if (location.hasAccuracy()) values.put("accuracy", location.getAccuracy());
        }
        // Without a location, lat, lng and accuracy stay NULL and mock is 0.
        values.put("mock", location != null && location.isFromMockProvider() ? 1 : 0);
        getWritableDatabase().insertOrThrow("events", null, values);
        return event(values);
    }

    public synchronized void point(Location location) {
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        // Stored with the fix's own time, not the time of saving.
        values.put("at", location.getTime());
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        if (location.hasAccuracy()) values.put("accuracy", location.getAccuracy());
        values.put("provider", location.getProvider());
        values.put("mock", location.isFromMockProvider() ? 1 : 0);
        getWritableDatabase().insertOrThrow("points", null, values);
        // apply, unlike the commits elsewhere, saves in the background.
        prefs.edit().putLong("lastFixAt", location.getTime()).apply();
    }

    private static JSONObject event(ContentValues row) throws JSONException {
        JSONObject event = new JSONObject().put("id", row.getAsString("id")).put("type", row.getAsString("type")).put("at", row.getAsLong("at"));
        // Absent coordinates become JSON null, not missing keys.
        for (String key : new String[] { "lat", "lng", "accuracy" }) event.put(key, row.get(key) == null ? JSONObject.NULL : row.get(key));
        return event.put("mock", row.getAsInteger("mock") == 1);
    }

    private JSONArray rows(String sql) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String name = cursor.getColumnName(column);
                    // Values are typed by column name: mock as a boolean, at as a long,
                    // coordinates as doubles, and anything else as a string. A NULL becomes JSON
                    // null.
                    if (name.equals("mock")) row.put(name, cursor.getInt(column) == 1);
                    else if (cursor.isNull(column)) row.put(name, JSONObject.NULL);
                    else if (name.equals("at")) row.put(name, cursor.getLong(column));
                    else if (name.equals("lat") || name.equals("lng") || name.equals("accuracy")) row.put(name, cursor.getDouble(column));
                    else row.put(name, cursor.getString(column));
                }
                result.put(row);
            }
        }
        return result;
    }

    /** The generation and the oldest unsent events and points, at most 100 and 500. */
    public synchronized JSONObject batch() throws Exception {
        // Oldest first, so repeated batches send the backlog in time order.
        return new JSONObject().put("generation", generation())
            .put("events", rows("SELECT " + EVENT_COLUMNS + " FROM events ORDER BY at LIMIT 100"))
            .put("points", rows("SELECT id,at,lat,lng,accuracy,provider,mock FROM points ORDER BY at LIMIT 500"));
    }

    /** Moves the acknowledged events to the archive and deletes the acknowledged points. */
    public synchronized void acknowledge(JSONObject result) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // Both arrays must be present, else JSONException is thrown before any change.
        JSONArray events = result.getJSONArray("eventIds"), points = result.getJSONArray("pointIds");
        // One transaction: if any step throws, none of the acknowledged rows move.
        db.beginTransaction();
        try {
            for (int index = 0; index < events.length(); index++) {
                String[] id = { events.getString(index) };
                // Copied before deletion. An id already in the archive is left as it is, and the
                // events row is still deleted.
                db.execSQL("INSERT OR IGNORE INTO events_archive SELECT * FROM events WHERE id=?", id);
                db.delete("events", "id=?", id);
            }
            // An unknown id deletes nothing.
            for (int index = 0; index < points.length(); index++) db.delete("points", "id=?", new String[] { points.getString(index) });
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** Adds to the archive the server's events that are not held yet. */
    public synchronized void merge(JSONArray events) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                // An event still unsent here is skipped, so it reaches the archive only through
                // acknowledge. An id already in the archive is ignored by CONFLICT_IGNORE.
                if (count(db, "SELECT COUNT(*) FROM events WHERE id=?", event.getString("id")) > 0) continue;
                ContentValues values = new ContentValues();
                values.put("id", event.getString("id"));
                values.put("type", event.getString("type"));
                values.put("at", event.getLong("at"));
                // isNull is true for a missing key as well as for JSON null, so either one leaves
                // the column NULL.
                for (String key : new String[] { "lat", "lng", "accuracy" }) if (!event.isNull(key)) values.put(key, event.getDouble(key));
                // optBoolean gives false when mock is missing.
                values.put("mock", event.optBoolean("mock") ? 1 : 0);
                db.insertWithOnConflict("events_archive", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private static long count(SQLiteDatabase db, String sql, String... arguments) {
        // 0 when the query returns no row.
        try (Cursor cursor = db.rawQuery(sql, arguments)) { return cursor.moveToFirst() ? cursor.getLong(0) : 0; }
    }

    public synchronized JSONArray recoveryBatch() throws Exception {
        // The oldest 100 first, like batch().
        return rows("SELECT " + EVENT_COLUMNS + " FROM recovery_queue ORDER BY at LIMIT 100");
    }

    public synchronized void acknowledgeRecovery(JSONArray ids) throws Exception {
        // Deletes one id at a time, without a transaction.
        for (int index = 0; index < ids.length(); index++) getWritableDatabase().delete("recovery_queue", "id=?", new String[] { ids.getString(index) });
    }

    /** Unsent events, points and recovery rows, plus the queued workforce and offline operations. */
    public synchronized int pending() {
        SQLiteDatabase db = getReadableDatabase();
        // Example: 2 events, 10 points and 0 recovery rows give 12, before the queued operations
        // are added.
        long count = count(db, "SELECT (SELECT COUNT(*) FROM events)+(SELECT COUNT(*) FROM points)+(SELECT COUNT(*) FROM recovery_queue)");
        return (int) count + WorkforceOffline.pending(this) + OfflineOperations.pending(this);
    }

    public synchronized JSONObject gpsStatus() throws Exception {
        LocationManager locations = context.getSystemService(LocationManager.class);
        // lastFixAt is 0 until point() has stored a fix.
        return new JSONObject().put("gpsError", text("gpsError")).put("tracking", TrackingService.active)
            .put("fineLocation", context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            .put("backgroundLocation", context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            .put("gpsEnabled", locations != null && locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
            .put("lastFixAt", prefs.getLong("lastFixAt", 0));
    }
}
