/*
 * Contract for running a batch of same-type tasks and returning the results they produce.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.List;

import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

/**
 * Runs hub tasks of one type.
 */
public interface TaskProcessor {
    List<TaskResult> process(List<Task> tasks);
}
