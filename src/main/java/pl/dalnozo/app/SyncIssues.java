/*
 * Counts consecutive sync failures per server and user and, once SyncIssueTiming.shouldPrompt
 * allows, queues one notice for the server and shows one high-priority notification. completed
 * resets the count, clears the notified flag and cancels notification 77; upload later sends the
 * queued notices. required, failed and completed are synchronized on the class and share one
 * preferences file.
 */
package pl.dalnozo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncIssues {
  public static final String MESSAGE = "Trzy próby synchronizacji nie powiodły się. Połącz się z dostępnym Wi-Fi i kliknij Synchronizuj. Jeśli nadal się nie uda, zgłoś się do siedziby z telefonem.";

  /**
   * The file name combines the server's hash code and the user id, so counts and queues of
   * different accounts stay apart; when the id lookup throws, required returns false, failed and
   * completed do nothing and upload throws.
   */
  private static SharedPreferences prefs(Context context) throws Exception {
    Store store = Store.get(context);
    return context.getSharedPreferences("syncIssues-" + store.server().hashCode() + "-" + store.user().getString("id"), Context.MODE_PRIVATE);
  }

  public static synchronized boolean required(Context context) {
    try {
      SharedPreferences prefs = prefs(context);
      return SyncIssueTiming.shouldPrompt(prefs.getInt("failures", 0), SyncReminderReceiver.lastSuccess(context), System.currentTimeMillis());
    } catch (Exception ignored) { return false; }
  }

  public static synchronized void failed(Context context) {
    try {
      SharedPreferences prefs = prefs(context);
      // The count stops at three: a stored 3 plus one gives min(3, 4) = 3.
      int failures = Math.min(3, prefs.getInt("failures", 0) + 1);
      // Once notified is set, later failures only update the count, so one notice is queued per
      // run of failures until completed clears the flag.
      if (prefs.getBoolean("notified", false) || !SyncIssueTiming.shouldPrompt(failures, SyncReminderReceiver.lastSuccess(context), System.currentTimeMillis())) {
        prefs.edit().putInt("failures", failures).commit();
        return;
      }
      long now = System.currentTimeMillis();
      JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
      queue.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("at", now)
          .put("day", Instant.ofEpochMilli(now).atZone(ZoneId.of("Europe/Warsaw")).toLocalDate().toString()).put("note", MESSAGE));
      // State is committed before the notification is built, so a notification error, swallowed
      // below, still leaves the notice queued.
      prefs.edit().putInt("failures", failures).putBoolean("notified", true).putString("queue", queue.toString()).commit();
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("sync-issues", "Problemy synchronizacji", NotificationManager.IMPORTANCE_HIGH));
      manager.notify(77,
          new Notification.Builder(context, "sync-issues").setSmallIcon(R.drawable.ic_clock).setContentTitle("Połącz telefon z Wi-Fi").setContentText(MESSAGE)
              .setStyle(new Notification.BigTextStyle().bigText(MESSAGE)).setContentIntent(BreakReceiver.open(context)).setAutoCancel(true).build());
    } catch (Exception ignored) {}
  }

  public static synchronized void completed(Context context) {
    try {
      prefs(context).edit().putInt("failures", 0).remove("notified").commit();
      context.getSystemService(NotificationManager.class).cancel(77);
    } catch (Exception ignored) {}
  }

  public static void upload(Context context) throws Exception {
    SharedPreferences prefs = prefs(context);
    Store store = Store.get(context);
    JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
    // Each notice leaves the queue only after it has been sent.
    while (queue.length() > 0) {
      Network.json(store, "/notices/sync-issue", "POST", queue.getJSONObject(0).toString(), store.token());
      queue.remove(0);
      // Committing after each removal means a failure on a later notice keeps earlier ones from
      // being sent again.
      prefs.edit().putString("queue", queue.toString()).commit();
    }
  }
}
