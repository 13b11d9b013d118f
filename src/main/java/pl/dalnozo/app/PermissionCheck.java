/*
 * Gathers the settings that a signed-in user still has to change, pairs each message with an
 * Intent that opens the matching settings screen, and shows them in one dialog. Employees are
 * checked for fine and background location, GPS, battery optimisation and exact alarms. Every role
 * is checked for notifications. A signature of role and messages stops the same list from being
 * shown twice, and it is reset once nothing is missing.
 */
package pl.dalnozo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;

/// Lists the settings that still need the user's attention and offers shortcuts
/// to them; the same set of requirements is not shown again once dismissed.
public final class PermissionCheck {
    /**
     * Kept per instance, so the dialog and the last shown signature survive between check calls on
     * the same object.
     */
    private AlertDialog dialog; private String shown = "";

    public void check(Activity activity) {
        // A dialog cannot be shown on a finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Any exception abandons the check silently.
        try {
            Store store = Store.get(activity);
            String role = store.user().optString("role");
            // An empty role means no user data, so there is nothing to check.
            if (role.isEmpty()) return;
            ArrayList<String> messages = new ArrayList<>();
            // Parallel to messages: the item at index i opens destinations[i].
            ArrayList<Intent> destinations = new ArrayList<>();
            Intent application = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            if (role.equals("employee")) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    messages.add("Dokładna lokalizacja — zezwól"); destinations.add(application);
                }
                // Background location is a separate permission only from API 29.
                if (Build.VERSION.SDK_INT >= 29 && activity.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    messages.add("Lokalizacja — zezwalaj cały czas"); destinations.add(application);
                }
                LocationManager manager = activity.getSystemService(LocationManager.class);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    messages.add("Włącz lokalizację telefonu");
                    destinations.add(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                PowerManager power = activity.getSystemService(PowerManager.class);
                if (!power.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    messages.add("Bateria — wyłącz optymalizację dla Firmotakt");
                    destinations.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
                // Exact alarm permission is checked only from API 31.
                if (Build.VERSION.SDK_INT >= 31 && !activity.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
                    messages.add("Zezwól na dokładne przypomnienia");
                    destinations.add(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + activity.getPackageName())));
                }
            }
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            boolean blocked = !notifications.areNotificationsEnabled();
            String[] channels = role.equals("employee")
                    ? new String[] { "breaks", "updates", "tracking" } : new String[] { "updates" };
            for (String id : channels) {
                NotificationChannel channel = notifications.getNotificationChannel(id);
                // A channel that does not exist yet does not count as blocked.
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                    blocked = true;
            }
            if (blocked) {
                messages.add("Włącz powiadomienia aplikacji");
                destinations.add(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
            // For example "employee[...]"; a change in role or in any message gives a new
            // signature.
            String signature = role + messages.toString();
            if (messages.isEmpty()) {
                // Clearing the signature lets the same problems be shown again if they return.
                shown = ""; if (dialog != null) dialog.dismiss(); return;
            }
            // The dialog is not rebuilt for an unchanged list or while one is open.
            if (signature.equals(shown) || dialog != null && dialog.isShowing()) return;
            shown = signature;
            dialog = new AlertDialog.Builder(activity).setTitle("Sprawdź ustawienia Firmotakt")
                    .setItems(messages.toArray(new String[0]), (ignored, which) -> {
                        // If the specific settings screen cannot be opened, the app details screen
                        // is opened instead.
                        try { activity.startActivity(destinations.get(which)); }
                        catch (Exception unavailable) { activity.startActivity(application); }
                    }).setNegativeButton("Później", (ignored, which) -> {}).create();
            dialog.show();
        } catch (Exception ignored) {}
    }
}
