package pl.dalnozo.app;

import java.util.List;

/** The breaks of the shift in progress, each as {from, to}, with to = 0 while a break goes on. */
public final class ShiftBreakState {
    private static final long HOUR = 3_600_000L;
    public final long startedAt;
    private final List<long[]> breaks;

    ShiftBreakState(long startedAt, List<long[]> breaks) {
        this.startedAt = startedAt;
        this.breaks = breaks;
    }

    public long duration(long now) {
        return now - startedAt;
    }

    // An ongoing break counts up to now.
    public long used(long now) {
        long total = 0;
        for (long[] period : breaks) total += (period[1] == 0 ? now : period[1]) - period[0];
        return total;
    }

    // Kodeks pracy, art. 134: 15 minutes; 15 more past 9 hours of work and again past 16 hours.
    public static long limit(long duration) {
        return 15 * 60_000L * (1 + (duration > 9 * HOUR ? 1 : 0) + (duration > 16 * HOUR ? 1 : 0));
    }

    // The time until the limit's next step; after 16 hours there is none.
    public static long untilIncrease(long duration) {
        if (duration <= 9 * HOUR) return 9 * HOUR + 1 - duration;
        return duration <= 16 * HOUR ? 16 * HOUR + 1 - duration : Long.MAX_VALUE;
    }
}
