/*
 * Holds the task list of a poll reply; getTasks returns the stored list itself, not a copy.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import java.util.List;

import ru.cynelin.agent.server.hub.task.Task;

/**
 * Tasks the hub hands out; null when the reply has none.
 */
public class PollResponseData {

    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }
}
