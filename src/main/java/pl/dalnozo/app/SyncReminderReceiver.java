/*
 * Reminds employees to sync when five days pass without a successful sync. Per-user success and
 * reminder times live in the syncReminder preferences. schedule posts notification 6 when a
 * reminder is due and sets one alarm that brings onReceive back into schedule, so the check
 * repeats on its own. completed records a success, which pushes the next reminder five days out.
 */
package pl.dalnozo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class SyncReminderReceiver extends BroadcastReceiver {

  public static synchronized long lastSuccess(Context context) throws Exception {
    String userId = Store.get(context).user().getString("id");
    SharedPreferences prefs = context.getSharedPreferences("syncReminder", Context.MODE_PRIVATE);
    long at = prefs.getLong(userId + ".success", 0);
    // With no stored success the current time is saved, so the five-day count starts at the first
    // check rather than at zero.
    if (at == 0) {
      at = System.currentTimeMillis();
      prefs.edit().putLong(userId + ".success", at).commit();
    }
    return at;
  }

  public static synchronized void completed(Context context) {
    try {
      String userId = Store.get(context).user().optString("id");
      // Without a user id there is no key to write, so nothing changes.
      if (userId.isEmpty()) return;
      SharedPreferences prefs = context.getSharedPreferences("syncReminder", Context.MODE_PRIVATE);
      prefs.edit().putLong(userId + ".success", System.currentTimeMillis()).remove(userId + ".reminded").commit();
      context.getSystemService(NotificationManager.class).cancel(6);
      schedule(context);
    } catch (Exception ignored) {}
  }

  public static synchronized void schedule(Context context) {
    try {
      AlarmManager alarms = context.getSystemService(AlarmManager.class);
      PendingIntent alarm = PendingIntent.getBroadcast(context, 76, new Intent(context, SyncReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // The PendingIntent matches any earlier one by request code and intent, so cancelling here
      // leaves at most one alarm set.
      alarms.cancel(alarm);
      Store store = Store.get(context);
      // Non-employees get no alarm and lose any shown reminder.
      if (!store.user().optString("role").equals("employee")) {
        context.getSystemService(NotificationManager.class).cancel(6);
        return;
      }
      String userId = store.user().getString("id");
      SharedPreferences prefs = context.getSharedPreferences("syncReminder", Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      long successful = prefs.getLong(userId + ".success", 0);
      if (successful == 0) {
        successful = now;
        prefs.edit().putLong(userId + ".success", now).commit();
      }
      long reminded = prefs.getLong(userId + ".reminded", 0);
      long when = SyncReminderTiming.nextAt(successful, reminded);
      // Example: success at day 0 and no reminder gives day 5; a run on day 6 notifies, records
      // day 6 and sets the next alarm for day 11.
      if (now >= when) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("sync-reminder", "Przypomnienie o synchronizacji", NotificationManager.IMPORTANCE_DEFAULT));
        String text = "Połącz telefon z internetem i kliknij Synchronizuj w aplikacji. Synchronizacja jest obowiązkowa co 5 dni.";
        manager.notify(6,
            new Notification.Builder(context, "sync-reminder").setSmallIcon(R.drawable.ic_clock).setContentTitle("Czas na synchronizację").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(BreakReceiver.open(context)).setAutoCancel(true).build());
        prefs.edit().putLong(userId + ".reminded", now).commit();
        when = now + SyncReminderTiming.INTERVAL;
      }
      // setAndAllowWhileIdle may fire late but still runs during Doze.
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarm);
    } catch (Exception ignored) {}
  }

  @Override public void onReceive(Context context, Intent intent) { schedule(context); }
}
