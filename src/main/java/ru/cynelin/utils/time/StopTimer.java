/*
 * Measures elapsed time from construction with System.nanoTime, which wall-clock changes do not
 * affect.
 */
package ru.cynelin.utils.time;

/**
 * Measures the time since construction, for logs.
 */
public final class StopTimer {
    private final long startNanos = System.nanoTime();

    /**
     * Elapsed time in milliseconds, e.g. "125 ms".
     */
    public String getElapsedTimeAsString() {
        // Integer division truncates, so 1.9 ms shows as 1 ms.
        return (System.nanoTime() - startNanos) / 1_000_000L + " ms";
    }
}
