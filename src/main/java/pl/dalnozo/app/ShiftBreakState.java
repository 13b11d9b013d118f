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

    // 15 minutes, plus 15 for each full 6 hours of the shift.
    public static long limit(long duration) {
        return 15 * 60_000L * (1 + duration / (6 * HOUR));
    }

    public static long untilIncrease(long duration) {
        return 6 * HOUR - duration % (6 * HOUR);
    }
}
