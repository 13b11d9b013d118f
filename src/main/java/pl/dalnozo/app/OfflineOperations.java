/*
 * Keeps per-account copies of server answers, and a per-account outbox of visit operations, in
 * Store's database. cache and cached write and read operation_cache, and queue adds rows to
 * operation_outbox. cached overlays the queued visits on the cached /jobs list, and flush sends
 * the outbox rows in insertion order, then deletes or moves them. Each database access runs inside
 * synchronized(store), the network calls in flush excepted.
 */
package pl.dalnozo.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps the last answer of GET routes for offline use, and queues visits until a sync sends them.
 * Rows are keyed by the scope "server|userId".
 */
public final class OfflineOperations {
    /**
     * CREATE TABLE IF NOT EXISTS runs on every call, so the first caller creates the tables,
     * whichever method it is.
     */
    private static SQLiteDatabase db(Store store) {
        SQLiteDatabase db = store.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS operation_cache(scope TEXT NOT NULL,path TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,path))");
        // seq keeps insertion order; UNIQUE(scope,id) together with CONFLICT_IGNORE in queue keeps
        // a repeated visit id from adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS operation_outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,scope TEXT NOT NULL,id TEXT NOT NULL,path TEXT NOT NULL,body TEXT NOT NULL,UNIQUE(scope,id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS operation_rejected(scope TEXT NOT NULL,id TEXT NOT NULL,path TEXT NOT NULL,body TEXT NOT NULL,error TEXT NOT NULL,at INTEGER NOT NULL)");
        return db;
    }

    /**
     * Example: server value S and user id 7 give "S|7". getString throws when the stored user has
     * no id, as after logout, so the methods that use this fail then.
     */
    private static String scope(Store store) throws Exception { return store.server() + "|" + store.user().getString("id"); }

    public static void cache(Store store, String path, Object data) throws Exception {
        synchronized (store) {
            ContentValues values = new ContentValues();
            values.put("scope", scope(store)); values.put("path", path); values.put("body", data.toString());
            // CONFLICT_REPLACE keeps one row per scope and path, holding the newest answer.
            db(store).insertWithOnConflict("operation_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The last answer for the path (an empty object when none), with the queued visits applied to "/jobs". */
    public static Object cached(Store store, String path) throws Exception {
        synchronized (store) {
            Object data = new JSONObject();
            try (Cursor cursor = db(store).rawQuery("SELECT body FROM operation_cache WHERE scope=? AND path=?", new String[] { scope(store), path })) {
                // nextValue keeps the stored type, so an array answer comes back as a JSONArray.
                if (cursor.moveToFirst()) data = new JSONTokener(cursor.getString(0)).nextValue();
            }
            // Only a /jobs object with a jobs key gets the overlay; anything else is returned as
            // read.
            if (!path.equals("/jobs") || !(data instanceof JSONObject) || !((JSONObject) data).has("jobs")) return data;
            JSONArray jobs = ((JSONObject) data).getJSONArray("jobs");
            // Example: an outbox row with path /jobs/abc12345/visits is appended to the visits of
            // the job whose id is abc12345, which also gets queued:true. Only the copy parsed from
            // the row changes; the stored cache does not.
            for (JSONObject operation : queued(store)) {
                for (int index = 0; index < jobs.length(); index++) {
                    JSONObject job = jobs.getJSONObject(index);
                    if (!operation.getString("path").equals("/jobs/" + job.getString("id") + "/visits")) continue;
                    if (!job.has("visits")) job.put("visits", new JSONArray());
                    job.getJSONArray("visits").put(operation.getJSONObject("body"));
                    job.put("queued", true);
                }
            }
            return data;
        }
    }

    /**
     * Reads without its own lock; cached and flush call it while holding the store lock.
     */
    private static List<JSONObject> queued(Store store) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = db(store).rawQuery("SELECT id,path,body FROM operation_outbox WHERE scope=? ORDER BY seq", new String[] { scope(store) })) {
            while (cursor.moveToNext())
                result.add(new JSONObject().put("id", cursor.getString(0)).put("path", cursor.getString(1)).put("body", new JSONObject(cursor.getString(2))));
        }
        return result;
    }

    /** Queues a visit ("/jobs/<id>/visits") for the next sync. */
    public static JSONObject queue(Store store, String path, String rawBody) throws Exception {
        // Example: /jobs/abc-12345/visits passes; an id shorter than 8 characters, or with other
        // characters, throws. The body must then be JSON with a string id.
        if (!path.matches("/jobs/[a-zA-Z0-9-]{8,80}/visits")) throw new Exception("Nieprawidłowa operacja.");
        JSONObject body = new JSONObject(rawBody);
        String id = body.getString("id");
        synchronized (store) {
            ContentValues values = new ContentValues();
            values.put("scope", scope(store)); values.put("id", id); values.put("path", path); values.put("body", body.toString());
            // A visit already queued under the same id keeps its first body, yet the answer still
            // says queued.
            db(store).insertWithOnConflict("operation_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return new JSONObject().put("id", id).put("queued", true);
    }

    public static int pending(Store store) {
        try {
            synchronized (store) {
                // optString gives an empty id when the user has none, so this counts instead of
                // throwing. A RuntimeException is rethrown as IllegalStateException.
                try (Cursor cursor = db(store).rawQuery("SELECT COUNT(*) FROM operation_outbox WHERE scope=?", new String[] { store.server() + "|" + store.user().optString("id") })) {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                }
            }
        } catch (RuntimeException error) { throw new IllegalStateException("Nie można odczytać kolejki operacji.", error); }
    }

    /**
     * Sends the queued operations in order, each visit after its photos. A 4xx answer other than
     * 409 moves the operation to operation_rejected and goes on; any other error stops the flush.
     */
    public static void flush(Store store) throws Exception {
        String scope;
        List<JSONObject> operations;
        // The scope and the rows are read under the lock and the sends run outside it. A visit
        // queued during a flush waits for the next one.
        synchronized (store) { scope = scope(store); operations = queued(store); }
        for (JSONObject operation : operations) {
            String path = operation.getString("path");
            JSONObject body = operation.getJSONObject("body");
            String visit = body.getString("id");
            try {
                // split("/")[2] is the job id: "/jobs/X/visits" splits into "", "jobs", "X",
                // "visits". The photos are sent before the visit.
                JobPhotos.upload(store, path.split("/")[2], visit, body.optJSONArray("photos") == null ? new JSONArray() : body.getJSONArray("photos"));
                Network.json(store, path, "POST", body.toString(), store.token());
            } catch (Network.ServerException error) {
                // Only a refused ServerException is moved aside. Any other error, including an
                // exception that is not a ServerException, ends the flush and leaves this row and
                // the rest queued.
                if (!error.refused()) throw error;
                synchronized (store) {
                    ContentValues values = new ContentValues();
                    values.put("scope", scope); values.put("id", visit); values.put("path", path); values.put("body", body.toString());
                    // The rejected copy keeps the server's message and the time of rejection.
                    values.put("error", error.getMessage()); values.put("at", System.currentTimeMillis());
                    db(store).insert("operation_rejected", null, values);
                    db(store).delete("operation_outbox", "scope=? AND id=?", new String[] { scope, visit });
                }
                continue;
            }
            // Deleted only after both sends succeed; an earlier failure leaves the row for the
            // next flush.
            synchronized (store) { db(store).delete("operation_outbox", "scope=? AND id=?", new String[] { scope, visit }); }
            JobPhotos.acknowledged(store, scope, visit);
        }
    }
}
