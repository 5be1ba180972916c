/*
 * Outcome levels a task result can carry: success, warning or error.
 */
package ru.cynelin.agent.server.hub.task;

public enum TaskResultType {
    SUCCESS, WARNING, ERROR
}
