/*
 * Reminds the worker to end the day once a shift has run 8 hours or more, and keeps one alarm
 * chained to the next full shift hour. Each alarm reaches onReceive, which calls schedule again.
 * schedule reads the shift start from Store, posts at most one notice per reached hour, and sets
 * the next alarm until the 13-hour mark.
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
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

public final class WorkReminderReceiver extends BroadcastReceiver {
  // Whole hours worked once the shift reaches 8 hours, capped at 13; otherwise 0.
  public static int reachedHour(long startedAt, long now) {
    // Example: a shift started 9.5 hours ago gives 9, one started 15 hours ago gives 13, and a
    // zero start or 7 hours gives 0.
    return startedAt > 0 && now - startedAt >= 8L * 3_600_000L ? (int) Math.min(13, (now - startedAt) / 3_600_000L) : 0;
  }

  // Next full shift hour (from the 8th on) while the shift is shorter than 13 hours; otherwise 0.
  public static long nextAt(long startedAt, long now) {
    // Example: at 3 hours elapsed this returns start + 8 h, and at 9.5 hours it returns start + 10
    // h. From 13 hours on it returns 0, which ends the alarm chain.
    return startedAt > 0 && now - startedAt < 13L * 3_600_000L
        ? startedAt + Math.max(8, (now - startedAt) / 3_600_000L + 1) * 3_600_000L : 0;
  }

  public static synchronized void schedule(Context context) {
    try {
      Store store = Store.get(context);
      var alarms = context.getSystemService(AlarmManager.class);
      var manager = context.getSystemService(NotificationManager.class);
      var pending = PendingIntent.getBroadcast(context, 11, new Intent(context, WorkReminderReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Cancelling first leaves only the alarm set below pending, because request code 11 with the
      // same intent matches any earlier one.
      alarms.cancel(pending);
      long startedAt = store.shiftStartedAt();
      long now = System.currentTimeMillis();
      if (startedAt == 0) { manager.cancel(3); return; }
      int hour = reachedHour(startedAt, now);
      String stage = startedAt + ":" + hour;
      // The stage pairs the shift start with the hour. A rerun at 9:20 after the 9-hour notice
      // posts nothing, while a new hour or a new shift does.
      if (hour >= 8 && !stage.equals(store.workReminderStage())) {
        var channel = new NotificationChannel("work_reminders", "Przypomnienie o zakończeniu pracy",
            NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
        manager.notify(3, new Notification.Builder(context, "work_reminders")
            .setSmallIcon(R.drawable.ic_clock).setContentTitle("Praca trwa już " + hour + " godzin")
            .setContentText("Jeśli dzień pracy się skończył, naciśnij Zakończ pracę.")
            .setStyle(new Notification.BigTextStyle()
                .bigText("Jeśli dzień pracy się skończył, otwórz aplikację i naciśnij Zakończ pracę."))
            .setContentIntent(BreakReceiver.open(context)).setAutoCancel(true).build());
        store.workReminderStage(stage);
      }
      long next = nextAt(startedAt, now);
      if (next > 0) {
        // Without exact-alarm permission on API 31+, the alarm may fire late; the hour is
        // recomputed from the clock whenever it fires.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms())
          alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
      }
    } catch (Exception error) {
      Store.get(context).syncError("Nie udało się zaplanować przypomnienia.");
    }
  }

  @Override public void onReceive(Context context, Intent intent) { schedule(context); }
}
