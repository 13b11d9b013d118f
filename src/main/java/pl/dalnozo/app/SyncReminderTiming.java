/*
 * The next reminder is due five days after the later of these two times.
 */
package pl.dalnozo.app;

public final class SyncReminderTiming {
  public static final long INTERVAL = 5L * 24 * 60 * 60 * 1000;

  public static long nextAt(long successful, long reminded) {
    return Math.max(successful, reminded) + INTERVAL;
  }
}
