package ru.cynelin.agent.server.hub.task;

/**
 * Marks the data part of a task, read from Task.getData().
 */
public interface BaseTaskData {
}
