/*
 * Builds thread pools for background jobs where only the latest pending request matters.
 */
package ru.cynelin.agent.utils.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor factories.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * One worker thread named name and room for one waiting task. A new task replaces the waiting
     * one, the running task is left alone, and submit never rejects.
     */
    public static ExecutorService singleThreadWithMostRecentQueue(String name) {
        // Core and max are both 1 with a queue of one; when the worker is busy and a task waits,
        // DiscardOldestPolicy drops the waiting task and queues the new one. The Future of a
        // dropped task never completes, and after shutdown new tasks are discarded silently.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                r -> new Thread(r, name), new ThreadPoolExecutor.DiscardOldestPolicy());
    }
}
