/*
 * Gives the agent one scheduled pool of four threads, built when the class is first used and
 * returned as the same instance on every call, so all periodic jobs share its threads.
 */
package ru.cynelin.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the executor shared by the agent's periodic jobs. CheckUpdateThread keeps one of its
 * threads for the whole life of the JVM, so the pool has room for the other jobs beside it.
 */
public final class AgentExecutor {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4);

    private AgentExecutor() {
    }

    public static ScheduledExecutorService getExecutor() {
        return EXECUTOR;
    }
}
