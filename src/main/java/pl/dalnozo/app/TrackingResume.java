/*
 * Restarts location tracking for an employee whose work is still in progress when the tracking
 * service is not running, and asks once for background location access. When permissions are
 * missing or starting the service throws, resume records a GPS error and posts notification 79
 * asking the user to open the app. TrackingService cancels that notification once it starts.
 */
package pl.dalnozo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class TrackingResume {

  public static void resume(Context context) {
    try {
      Store store = Store.get(context);
      if (!needed(store)) return;
      // Below API 29 only fine location is checked, because background access has no separate
      // permission there.
      if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
          || Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        throw new Exception("Otwórz aplikację, aby wznowić rejestrowanie. Brak uprawnień lokalizacji w tle.");
      }
      context.startForegroundService(new Intent(context, TrackingService.class));
    } catch (Exception error) {
      Store.get(context).gpsError("Automatyczne wznowienie wymaga otwarcia aplikacji.");
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("resume", "Wznowienie pracy", NotificationManager.IMPORTANCE_DEFAULT));
      // setOnlyAlertOnce keeps repeated calls from alerting again while the notice is still shown.
      manager.notify(79,
          new Notification.Builder(context, "resume").setSmallIcon(R.drawable.ic_clock).setContentTitle("Otwórz aplikację, aby wznowić rejestrowanie")
              .setContentIntent(BreakReceiver.open(context)).setOnlyAlertOnce(true).setAutoCancel(true).build());
    }
  }

  /** An employee whose state is not idle and whose service is not running. */
  static boolean needed(Store store) {
    // TrackingService.active is a static field, so after a process restart it is false until the
    // service starts again.
    return store.user().optString("role").equals("employee") && !store.state().equals("idle") && !TrackingService.active;
  }

  public static void permission(Activity activity) {
    if (Build.VERSION.SDK_INT < 29 || activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) return;
    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("backgroundAsked", false)) return;
    // The flag is set before asking, so a refused or dismissed request is not repeated for this
    // activity.
    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("backgroundAsked", true).apply();
    if (Build.VERSION.SDK_INT == 29) {
      activity.requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 82);
      return;
    }
    // From API 30 background location cannot be granted from the request dialog, so the user is
    // sent to the app's settings page instead.
    new AlertDialog.Builder(activity).setTitle("Automatyczne wznowienie po restarcie")
        .setMessage("W uprawnieniach lokalizacji wybierz Zezwalaj cały czas, aby umożliwić wznowienie rejestrowania podczas trwającej pracy.")
        .setPositiveButton("Ustawienia", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))))
        .setNegativeButton("Później", null).show();
  }
}
