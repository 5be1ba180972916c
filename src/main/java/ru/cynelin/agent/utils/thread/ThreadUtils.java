/*
 * Sleep helpers that turn interruption into a restored interrupt flag instead of a checked
 * exception.
 */
package ru.cynelin.agent.utils.thread;

import java.time.Duration;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps without a checked exception. On interrupt the flag is set again and the call returns
     * early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets a caller's loop or a later blocking call see the interrupt;
            // without it the interrupt would be lost.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep(Duration duration) {
        // Duration.toMillis throws ArithmeticException for durations too long to fit a long count
        // of milliseconds.
        sleep(duration.toMillis());
    }
}
