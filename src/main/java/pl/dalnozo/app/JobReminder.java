/*
 * Keeps a once-a-day morning reminder about unfinished jobs for employee accounts. schedule arms a
 * one-shot alarm for the next 08:00 in the Europe/Warsaw zone and saves that time in the
 * "job-alarm" preferences so repeated calls leave a pending alarm alone. When the alarm fires,
 * onReceive re-arms it first, then counts jobs in the cached "/jobs" data and posts one
 * notification that opens MainActivity. Request code 86 ties together the alarm lookup, the alarm
 * itself, the notification id and its tap intent.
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

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobReminder extends BroadcastReceiver {
    public static void reset(Context context) {
        // Removing "at" makes schedule read 0 as the previous time, so its skip check fails and a
        // new alarm is always computed and armed.
        context.getSharedPreferences("job-alarm", Context.MODE_PRIVATE).edit().remove("at").apply();
        schedule(context);
    }

    public static void schedule(Context context) {
        SharedPreferences pref = context.getSharedPreferences("job-alarm", Context.MODE_PRIVATE);
        // 0 when no alarm was ever stored, which is always older than 23 hours and so never skips.
        long previous = pref.getLong("at", 0);
        // Skips when the stored alarm time is later than 23 hours ago and its alarm is still set (a
        // restart clears it), meaning one is pending or fired recently, so repeated calls don't
        // re-arm it.
        if (previous > System.currentTimeMillis() - 23 * 3_600_000L && PendingIntent.getBroadcast(context, 86,
            new Intent(context, JobReminder.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE) != null) return;
        // Example: at 07:30 local the target is 08:00 today; at exactly 08:00 isAfter is false, so
        // it becomes 08:00 tomorrow; at 09:15 it is also tomorrow.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Warsaw"));
        ZonedDateTime at = now.withHour(8).withMinute(0).withSecond(0).withNano(0);
        if (!at.isAfter(now)) at = at.plusDays(1);
        // Saved before arming so calls made after this one see a recent time and skip.
        pref.edit().putLong("at", at.toInstant().toEpochMilli()).apply();
        // The same request code and intent as the lookup in the skip check; FLAG_UPDATE_CURRENT
        // reuses an existing PendingIntent instead of making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            86,
            new Intent(context, JobReminder.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // A one-shot alarm that may fire in idle mode; it does not repeat, so each firing must
        // schedule the next.
        context.getSystemService(AlarmManager.class)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent ignored) {
        // Re-armed before anything that can return early or throw, so the next day's alarm is set
        // whatever happens below.
        reset(context);
        try {
            Store store = Store.get(context);
            // A missing session token or a role other than "employee" ends here with no
            // notification.
            if (store.token().isEmpty() || !store.user().optString("role").equals("employee")) return;
            // Any exception from here on, including a failed cast of the cached value, is
            // swallowed below and no notification is shown.
            JSONObject data = (JSONObject) OfflineOperations.cached(store, "/jobs");
            JSONArray jobs = data.getJSONArray("jobs");
            int count = 0;
            for (int index = 0; index < jobs.length(); index += 1) {
                JSONObject job = jobs.getJSONObject(index);
                // Counts open or rejected jobs, but skips a queued one whose last visit has result
                // "fixed". Example: a queued open job whose visits end with {result:"fixed"} is
                // skipped; the same job with an empty visits array is counted.
                if (job.optString("status").equals("open") || job.optString("status").equals("rejected")) {
                    if (job.optBoolean("queued") && job.getJSONArray("visits").length() > 0
                        && job.getJSONArray("visits").getJSONObject(
                            job.getJSONArray("visits").length() - 1).optString("result").equals("fixed")) continue;
                    count += 1;
                }
            }
            // Zero matching jobs posts nothing.
            if (count == 0) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Runs on every firing; creating a channel that already exists does not fail on the
            // platform.
            manager.createNotificationChannel(new NotificationChannel("jobs", "Zlecone zadania",
                NotificationManager.IMPORTANCE_DEFAULT));
            // The fixed id 86 replaces the previous day's notification instead of stacking;
            // tapping opens MainActivity with the "jobs" extra and dismisses it.
            manager.notify(86, new Notification.Builder(context, "jobs")
                .setSmallIcon(R.drawable.ic_clock)
                .setContentTitle("Firmotakt — otwarte zadania: " + count)
                .setContentText("Sprawdź zadania wymagające zakończenia.")
                .setContentIntent(PendingIntent.getActivity(context, 86,
                    new Intent(context, MainActivity.class).putExtra("jobs", true),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build());
        } catch (Exception ignoredException) {}
    }
}
