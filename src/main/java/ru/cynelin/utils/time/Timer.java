/*
 * Monotonic countdown based on System.nanoTime. A caller creates it with a period, polls
 * isExpired, and calls restart to begin the next period from the moment of the restart.
 */
package ru.cynelin.utils.time;

import java.time.Duration;

/**
 * Countdown that starts when created; restart() begins a new period of the same length.
 */
public final class Timer {
    private final long durationNanos;
    private long startNanos;

    private Timer(Duration duration) {
        this.durationNanos = duration.toNanos();
        this.startNanos = System.nanoTime();
    }

    public static Timer of(Duration duration) {
        return new Timer(duration);
    }

    public boolean isExpired() {
        // Comparing the difference rather than two timestamps stays correct across nanoTime
        // wraparound; a zero duration is expired at once.
        return System.nanoTime() - startNanos >= durationNanos;
    }

    public boolean isNotExpired() {
        return !isExpired();
    }

    public void restart() {
        startNanos = System.nanoTime();
    }
}
