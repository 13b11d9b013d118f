/*
 * Runs the paid-break reminder from one repeating alarm. Each time the alarm fires, onReceive
 * calls schedule. schedule cancels the pending alarm, reads the break state from Store, posts a
 * notification when the reminder stage has changed, and sets the next alarm. Outside a break it
 * clears notification 2 and sets no alarm. The last announced stage is stored, so repeated calls
 * do not announce the same stage twice.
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

public final class BreakReceiver extends BroadcastReceiver {
    /**
     * Android accepts re-creating a channel with an existing id, so this is called before each
     * break notification.
     */
    public static void channels(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel tracking = new NotificationChannel("tracking", "Rejestrowanie pracy i GPS", NotificationManager.IMPORTANCE_LOW);
        notifications.createNotificationChannel(tracking);
        NotificationChannel breaks = new NotificationChannel("breaks", "Koniec płatnej przerwy", NotificationManager.IMPORTANCE_HIGH);
        breaks.enableVibration(true);
        breaks.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notifications.createNotificationChannel(breaks);
    }

    public static PendingIntent open(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Synchronized so concurrent calls cannot interleave cancelling and re-arming the same alarm.
     */
    public static synchronized void schedule(Context context) {
        WorkReminderReceiver.schedule(context);
        SyncReminderReceiver.schedule(context);
        try {
            Store store = Store.get(context);
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // Request code 10 with this target names a single alarm, so cancelling it drops any
            // earlier schedule before a new one is set.
            PendingIntent current = PendingIntent.getBroadcast(context, 10, new Intent(context, BreakReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.cancel(current);
            if (!store.state().equals("break")) {
                context.getSystemService(NotificationManager.class).cancel(2);
                return;
            }
            ShiftBreakState shift = store.shiftBreakState();
            long now = System.currentTimeMillis();
            long duration = shift.duration(now);
            long maximum = ShiftBreakState.limit(duration);
            long remaining = maximum - shift.used(now);
            // The key ties stages to this break and its current limit. When the limit grows, the
            // key changes and the stages can be announced again.
            String key = shift.startedAt + ":" + maximum;
            String stage = BreakReminderTiming.stage(key, remaining);
            if (stage.isEmpty()) {
                context.getSystemService(NotificationManager.class).cancel(2);
            }
            if (!stage.isEmpty() && !store.stage().equals(stage)) {
                BreakReceiver.channels(context);
                String title = remaining <= 0 ? "Wykorzystano " + (maximum / 60000) + " minut płatnej przerwy" : "Za minutę kończy się płatna przerwa";
                String text = remaining <= 0 ? "Dalsza przerwa nie jest wliczana do czasu płatnego." : "Otwórz aplikację, aby zakończyć przerwę.";
                context.getSystemService(NotificationManager.class).notify(2, new Notification.Builder(context, "breaks").setSmallIcon(R.drawable.ic_clock).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(BreakReceiver.open(context)).setAutoCancel(true).build());
                store.stage(stage);
            }
            // With 150000 ms remaining, the delay is 90000, which wakes one minute before the end.
            // At 90000 ms past the end, the delay is 30000, which wakes at the next full minute. A
            // sooner limit increase wins.
            long next = now + Math.min(BreakReminderTiming.delay(remaining), ShiftBreakState.untilIncrease(duration));
            // Without exact-alarm permission on API 31 and later, an inexact alarm is used, and it
            // may fire late.
            if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, current);
            else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, current);
        } catch (Exception e) {
            Store.get(context).syncError("Przypomnienie: " + e.getMessage());
        }
    }

    public void onReceive(Context context, Intent intent) {
        BreakReceiver.schedule(context);
    }
}
