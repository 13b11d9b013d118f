/*
 * Checks the server's app version at most every 15 minutes per server address and shows one
 * notification per newer versionCode, which opens the APK download link. Preference keys are
 * prefixed with the server address so several servers are tracked apart.
 */
package pl.dalnozo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

public final class UpdateNotifications {
  public static Intent download(Context context) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(Store.get(context).server() + "/pobierz/administrator.apk")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
  public static synchronized void poll(Context context) throws Exception {
    Store store = Store.get(context);
    // With no server configured there is nothing to ask.
    if (store.server().isEmpty()) return;
    SharedPreferences prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    String scope = store.server();
    long now = System.currentTimeMillis();
    // checked is written only at the end, so a request that throws is retried on the next poll.
    if (now - prefs.getLong(scope + "checked", 0) < 15 * 60 * 1000L) return;
    JSONObject response = Network.json(store, "/app-version", "GET", "", "");
    int code = response.getInt("versionCode");
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("updates", "Aktualizacje aplikacji", NotificationManager.IMPORTANCE_DEFAULT));
    // A versionCode no higher than this build's removes any shown update notice.
    if (code <= BuildConfig.VERSION_CODE) manager.cancel(32);
    else if (code > prefs.getInt(scope + "notified", 0) && manager.areNotificationsEnabled()
        && manager.getNotificationChannel("updates").getImportance() != NotificationManager.IMPORTANCE_NONE) {
      PendingIntent open = PendingIntent.getActivity(context, 32, download(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      manager.notify(32, new Notification.Builder(context, "updates").setSmallIcon(R.drawable.ic_clock).setContentTitle("Firmotakt — dostępna aktualizacja")
          .setContentText("Pobierz wersję " + response.getString("version")).setContentIntent(open).setAutoCancel(true).build());
      prefs.edit().putInt(scope + "notified", code).apply();
    }
    prefs.edit().putLong(scope + "checked", now).apply();
  }
}
