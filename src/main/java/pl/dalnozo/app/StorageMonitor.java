/*
 * Two independent helpers: tidy cleans the cache through CacheFiles with its last argument false,
 * and check shows or removes a low-space notification. Both swallow every exception.
 */
package pl.dalnozo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Tidies old reports after a sync and warns while the app's free space is low. */
public final class StorageMonitor {
    /**
     * 50 × 1024 × 1024 bytes.
     */
    private static final long LOW = 50L * 1024 * 1024;

    public static void tidy(Context context) {
        try { CacheFiles.clean(context.getCacheDir(), System.currentTimeMillis(), false); } catch (Exception ignored) {}
    }

    public static void check(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            long free = context.getFilesDir().getUsableSpace();
            // At or above the threshold, an earlier warning with id 34 is removed.
            if (free >= LOW) { manager.cancel(34); return; }
            long freeable = CacheFiles.available(context.getCacheDir(), System.currentTimeMillis());
            manager.createNotificationChannel(new NotificationChannel("storage", "Miejsce na telefonie", NotificationManager.IMPORTANCE_DEFAULT));
            // Sizes are shown in whole MiB, rounded down: 52,000,000 free bytes show as 49 MB.
            String text = "Wolne: " + free / (1024 * 1024) + " MB. Usunięcie pobranych plików zwolni " + freeable / (1024 * 1024) + " MB.";
            // The same id 34 replaces the shown notice; setOnlyAlertOnce keeps repeated checks
            // from alerting again.
            manager.notify(34, new Notification.Builder(context, "storage").setSmallIcon(R.drawable.ic_clock).setContentTitle("Mało miejsca na telefonie")
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(BreakReceiver.open(context)).setOnlyAlertOnce(true).build());
        } catch (Exception ignored) {}
    }
}
