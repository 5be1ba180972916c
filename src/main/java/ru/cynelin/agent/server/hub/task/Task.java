/*
 * Task as received in a poll reply; its fields have only getters. toString includes the whole data
 * node, so logging a task also logs its data.
 */
package ru.cynelin.agent.server.hub.task;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A task from the poll reply: {"taskId": 1, "type": "registration", "data": {...}}. The data part
 * depends on the type and is read by the task processor.
 */
public class Task {
    private long taskId;
    private TaskType type;
    /**
     * Kept as a raw JsonNode because its shape depends on the type.
     */
    private JsonNode data;

    public long getTaskId() {
        return taskId;
    }

    public TaskType getType() {
        return type;
    }

    public JsonNode getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Task{taskId=" + taskId + ", type=" + type + ", data=" + data + '}';
    }
}
