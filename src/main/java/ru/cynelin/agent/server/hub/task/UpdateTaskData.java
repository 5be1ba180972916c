/*
 * Task payload naming which UpdateType to apply; the setter returns this so calls can be chained.
 */
package ru.cynelin.agent.server.hub.task;

public class UpdateTaskData implements BaseTaskData {
    private UpdateType type;

    public UpdateType getType() {
        return type;
    }

    public UpdateTaskData setType(UpdateType type) {
        this.type = type;
        return this;
    }
}
