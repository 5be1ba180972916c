/*
 * Result of one task, built through static factories that copy the id of the given Task. setResult
 * is the only mutator, so the result type can change after construction while the id and message
 * stay fixed.
 */
package ru.cynelin.agent.server.hub.task;

/**
 * Outcome of a task, sent back with the next poll: {"taskId": 1, "result": "SUCCESS", "message": ""}.
 * The external updater writes the same JSON into its .tsk result files.
 */
public class TaskResult {
    private long taskId;
    private TaskResultType result;
    private String message;

    /**
     * Leaves taskId at 0 and result and message null.
     */
    public TaskResult() {
    }

    public TaskResult(long taskId, TaskResultType result, String message) {
        this.taskId = taskId;
        this.result = result;
        this.message = message;
    }

    public static TaskResult success(Task task) {
        // Uses an empty message rather than null.
        return success(task, "");
    }

    public static TaskResult success(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.SUCCESS, message);
    }

    public static TaskResult warning(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.WARNING, message);
    }

    public static TaskResult error(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.ERROR, message);
    }

    public static TaskResult error(Task task, Exception e) {
        // Uses e.getMessage(), which is null for an exception created without a message, so the
        // stored message can be null.
        return error(task, e.getMessage());
    }

    public long getTaskId() {
        return taskId;
    }

    public TaskResultType getResult() {
        return result;
    }

    public void setResult(TaskResultType result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message is wrapped in single quotes, which makes an empty message visible as ''.
        return "TaskResult{taskId=" + taskId + ", result=" + result + ", message='" + message + "'}";
    }
}
