package pl.dalnozo.app;

public final class BreakReminderTiming {
    public static String stage(String key, long remaining) {
        if (remaining <= 0) return key + ":end:" + (-remaining / 60000);
        if (remaining <= 60000) return key + ":soon";
        return "";
    }

    // Wakes one minute before the end, at the end, then on each full minute past it.
    public static long delay(long remaining) {
        if (remaining > 60000) return remaining - 60000;
        if (remaining > 0) return remaining;
        return 60000 - (-remaining % 60000);
    }
}
