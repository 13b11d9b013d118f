/*
 * Polls the server for request notifications and posts at most one system notification for job
 * items and one for the rest. Only ids missing from the set saved after the previous poll for this
 * server and user count as new. For employees it also refreshes the cached job list, and for every
 * signed-in user it schedules the job reminder. The method is synchronized, so overlapping polls
 * do not race on the saved id set.
 */
package pl.dalnozo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestNotifications {
    public static synchronized void poll(Context context) throws Exception {
        Store store = Store.get(context);
        if (store.token().isEmpty()) return;
        JobReminder.schedule(context);
        if (store.user().optString("role").equals("employee")) {
            try { OfflineOperations.cache(store, "/jobs", Network.json(store, "/jobs", "GET", "", store.token())); }
            catch (Exception ignored) {}
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("requests", "Prośby o korektę i decyzje",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true); manager.createNotificationChannel(channel);
        // With notifications off, it returns before fetching, so the saved id set is not updated.
        if (!manager.areNotificationsEnabled() || manager.getNotificationChannel("requests").getImportance()
                == NotificationManager.IMPORTANCE_NONE) return;
        JSONArray pending = Network.json(store, "/request-notifications", "GET", "", store.token())
                .getJSONArray("notifications");
        SharedPreferences memory = context.getSharedPreferences("request-notifications", Context.MODE_PRIVATE);
        // Keys the seen set by server and user id, so accounts do not share it.
        String accountKey = store.server() + "|" + store.user().optString("id");
        Set<String> known = new HashSet<>(memory.getStringSet(accountKey, Collections.emptySet()));
        Set<String> current = new HashSet<>();
        // The first pass covers non-job items, the second job items.
        for (boolean jobs : new boolean[] { false, true }) {
            int newCount = 0, total = 0; String lastMessage = "";
            for (int index = 0; index < pending.length(); index++) {
                JSONObject item = pending.getJSONObject(index); String id = item.getString("id");
                // Every id is collected in both passes; repeated adds leave the set unchanged.
                current.add(id);
                if (item.optString("kind").equals("job") != jobs) continue;
                total++;
                if (!known.contains(id)) { newCount++; lastMessage = item.getString("message"); }
            }
            int notificationId = jobs ? 87 : 31;
            // One new item shows its message; three show the count 3. With no new items, the
            // notification is cancelled only when that category has no items at all.
            if (newCount > 0) {
                Intent open = new Intent(context, MainActivity.class)
                        .putExtra(jobs ? "jobs" : "messages", true);
                PendingIntent destination = PendingIntent.getActivity(context, notificationId, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                manager.notify(notificationId, new Notification.Builder(context, "requests")
                        .setSmallIcon(R.drawable.ic_clock)
                        .setContentTitle(jobs ? "Firmotakt — Zadania" : "Firmotakt — Wiadomości")
                        .setContentText(newCount > 1 ? (jobs ? "Nowe powiadomienia o zadaniach: " : "Nowe wiadomości: ") + newCount : lastMessage)
                        .setContentIntent(destination).setAutoCancel(true).build());
            } else if (total == 0) manager.cancel(notificationId);
        }
        // Replaces the saved set, so ids the server no longer returns are forgotten and count as
        // new if they appear again.
        memory.edit().putStringSet(accountKey, current).apply();
    }
}
