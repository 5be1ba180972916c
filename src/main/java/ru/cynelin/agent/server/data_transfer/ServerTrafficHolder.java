/*
 * Single shared holder of task results waiting to be sent, fed by TaskFileCreator and drained by
 * polling.
 */
package ru.cynelin.agent.server.data_transfer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.cynelin.agent.server.hub.task.TaskResult;

public enum ServerTrafficHolder {

    INSTANCE;

    /**
     * Unbounded and thread-safe, so add never blocks and does not fail for lack of capacity.
     */
    private BlockingQueue<TaskResult> pollResultQueue = new LinkedBlockingQueue<>();

    public static ServerTrafficHolder getInstance() {
        return INSTANCE;
    }

    public void addResult(TaskResult data) {
        pollResultQueue.add(data);
    }

    public TaskResult getResult() {
        // Returns null at once when the queue is empty; it never waits.
        return pollResultQueue.poll();
    }

    public int getResultQueueSize() {
        return pollResultQueue.size();
    }
}
