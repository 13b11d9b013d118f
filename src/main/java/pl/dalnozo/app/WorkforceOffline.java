/*
 * Keeps absence data and an outbox of issue reports and absence-end requests on the phone, so they
 * can be made offline and sent later. Both are scoped to the server and user id: the outbox is one
 * JSON array in a Store table row, and the absences snapshot sits in shared preferences. Every
 * public method locks on the Store. cached overlays queued ends on the snapshot, and blocked and
 * queue rely on that view; flush sends the head item and then removes it.
 */
package pl.dalnozo.app;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkforceOffline {
  /**
   * URL-safe Base64 without line wrapping turns the server and user pair into a name that fits in
   * a preferences file name.
   */
  private static SharedPreferences prefs(Store store) throws Exception {
    String scope = Base64.encodeToString(
        (store.server() + "|" + store.user().optString("id")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    return store.context().getSharedPreferences("workforce-" + scope, 0);
  }
  private static JSONArray readQueue(Store store) throws Exception {
    var database = store.getWritableDatabase();
    // The table is created on demand and holds one row per scope.
    database.execSQL("CREATE TABLE IF NOT EXISTS workforce_outbox(scope TEXT PRIMARY KEY,body TEXT NOT NULL)");
    String scope = store.server() + "|" + store.user().optString("id");
    try (var cursor = database.rawQuery("SELECT body FROM workforce_outbox WHERE scope=?", new String[]{scope}))
    { if (cursor.moveToFirst()) return new JSONArray(cursor.getString(0)); }
    // Move a queue still kept in shared preferences into the table.
    var legacy = new JSONArray(prefs(store).getString("queue", "[]"));
    // After this move the row exists, so later reads come straight from the table.
    writeQueue(store, legacy); prefs(store).edit().remove("queue").commit();
    return legacy;
  }
  private static void writeQueue(Store store, JSONArray queue) throws Exception {
    var values = new ContentValues(); values.put("scope", store.server() + "|" + store.user().optString("id"));
    values.put("body", queue.toString());
    // REPLACE swaps the whole array for the scope; a negative result means the write failed.
    if (store.getWritableDatabase().insertWithOnConflict("workforce_outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0)
      throw new Exception("Nie zapisano kolejki na telefonie.");
  }
  public static void cache(Store store, JSONObject data) throws Exception { synchronized(store) { prefs(store).edit().putString("absences", data.toString()).commit(); } }
  // Cached absences with queued, not yet sent ends applied.
  public static JSONObject cached(Store store) throws Exception {
    // The overlay changes only the returned object; the stored snapshot changes only in cache and
    // flush.
    synchronized(store) { JSONObject data = new JSONObject(prefs(store).getString("absences", "{\"absences\":[]}")); JSONArray rows = data.getJSONArray("absences"); JSONArray q = readQueue(store);
    for (int i = 0; i < q.length(); i++) { JSONObject item = q.getJSONObject(i); if (item.getString("path").startsWith("/absences/"))
      for (int j = 0; j < rows.length(); j++) if (item.getString("path").equals("/absences/" + rows.getJSONObject(j).getString("id") + "/end") && !rows.getJSONObject(j).optString("source").equals("l4")) rows.getJSONObject(j).put("ended_at", item.getJSONObject("body").getLong("at")); }
    return data; }
  }
  public static boolean blocked(Store store) throws Exception {
    // ISO dates order correctly as strings, so from_day <= day means the absence began today or
    // earlier in Warsaw time.
    long at = System.currentTimeMillis(); String day = Instant.ofEpochMilli(at).atZone(ZoneId.of("Europe/Warsaw")).toLocalDate().toString(); JSONArray rows = cached(store).getJSONArray("absences");
    // An accepted absence blocks when it has begun, is sick leave (to_day ignored) or runs through
    // today, and has no ended_at or one later than now. Example: a queued end one second ago no
    // longer blocks.
    for (int i = 0; i < rows.length(); i++) { JSONObject a = rows.getJSONObject(i); if (a.optString("status").equals("accepted") && a.getString("from_day").compareTo(day) <= 0 && (a.getString("kind").equals("sick") || a.getString("to_day").compareTo(day) >= 0) && (a.isNull("ended_at") || a.optLong("ended_at", Long.MAX_VALUE) > at)) return true; } return false;
  }
  public static int pending(Store store) {
    try { synchronized(store) { return readQueue(store).length(); } } catch (Exception error) { throw new IllegalStateException("Nie można odczytać kolejki zgłoszeń.", error); }
  }
  public static JSONObject queue(Store store, String path, String rawBody) throws Exception {
    synchronized(store) { JSONObject body = new JSONObject(rawBody);
    // The trimmed text must have at least 3 characters and the untrimmed text at most 2000;
    // diagnostic fields are then attached.
    if (path.equals("/issues")) { String text = body.optString("description"); if (text.trim().length() < 3 || text.length() > 2000) throw new Exception("Opisz problem (3–2000 znaków).");
    body.put("technical", new JSONObject().put("appVersion", BuildConfig.VERSION_NAME).put("androidVersion", Build.VERSION.RELEASE).put("device", Build.MANUFACTURER + " " + Build.MODEL).put("pending", store.pending()).put("errorKind", store.local().optString("syncErrorKind"))); }
    else { JSONArray rows = cached(store).getJSONArray("absences"); for (int i = 0; i < rows.length(); i++) { JSONObject a = rows.getJSONObject(i); if (path.equals("/absences/" + a.getString("id") + "/end") && a.optString("source").equals("l4")) throw new Exception("L4 może zmienić tylko administrator."); } if (!blocked(store)) throw new Exception("Nie ma trwającej nieobecności do zakończenia."); }
    // If a body id is already queued, the same answer comes back without adding it again, so a
    // repeated submit does not duplicate.
    JSONArray queue = readQueue(store); for (int i=0;i<queue.length();i++) if (queue.getJSONObject(i).getJSONObject("body").getString("id").equals(body.getString("id"))) return new JSONObject().put("id", body.getString("id")).put("queued", true);
    queue.put(new JSONObject().put("path", path).put("body", body)); writeQueue(store, queue); return new JSONObject().put("id", body.getString("id")).put("queued", true); }
  }
  public static void flush(Store store) throws Exception {
    while (true) { JSONObject item; synchronized(store) { JSONArray queue = readQueue(store); if (queue.length()==0) return; item = queue.getJSONObject(0); }
      // The request runs outside the lock. A failure throws and leaves the item at the head for
      // the next flush; a 4xx answer other than 409, which would come again, drops the item.
      try { Network.json(store, item.getString("path"), "POST", item.getJSONObject("body").toString(), store.token()); }
      catch (Network.ServerException error) { if (!error.refused()) throw error; }
      // Removal goes by body id against a fresh read, since more items may have been queued while
      // the request ran.
      synchronized(store) { JSONArray old = readQueue(store), next = new JSONArray(); for (int i=0;i<old.length();i++) if (!old.getJSONObject(i).getJSONObject("body").getString("id").equals(item.getJSONObject("body").getString("id"))) next.put(old.get(i));
      // cached runs before the item leaves the queue, so its end time is written into the stored
      // snapshot and stays after removal.
      if (item.getString("path").startsWith("/absences/")) { JSONObject rows = cached(store); prefs(store).edit().putString("absences", rows.toString()).commit(); }
      writeQueue(store, next); } }
  }
}
