/*
 * Runs syncs one at a time by holding LOCK for the whole sync, while the counters are guarded by
 * the class monitor instead, so progress() can still be read while a sync holds LOCK.
 */
package pl.dalnozo.app;

import android.content.Context;

import org.json.JSONObject;

/** Runs one sync at a time and keeps the running sync's progress for the screen. */
public final class SyncCoordinator {
    private static final Object LOCK = new Object();
    private static boolean running;
    private static int sent;
    private static int pending;

    public static void sync(Context context) throws Exception {
        synchronized (LOCK) {
            // Resets the counters as a sync starts; the finally block clears running even when
            // performSync throws.
            synchronized (SyncCoordinator.class) { running = true; sent = 0; pending = 0; }
            try { Network.performSync(context); }
            finally { synchronized (SyncCoordinator.class) { running = false; } }
        }
    }

    public static synchronized void progress(int count, int remaining) {
        sent += count;
        pending = remaining;
    }

    public static synchronized JSONObject progress() throws Exception {
        return new JSONObject().put("running", running).put("sent", sent).put("pending", pending);
    }
}
