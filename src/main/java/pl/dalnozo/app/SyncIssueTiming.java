package pl.dalnozo.app;

public final class SyncIssueTiming {
    public static final long DAY = 24L * 60 * 60 * 1000;

    // From three failures, once the last success is at least a day old.
    public static boolean shouldPrompt(int failures, long lastSuccess, long now) {
        return failures >= 3 && now - lastSuccess >= DAY;
    }
}
