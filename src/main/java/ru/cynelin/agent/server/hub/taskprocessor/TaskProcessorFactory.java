/*
 * Dispatches a mixed task list. Tasks are bucketed by type, and each bucket is run by a processor
 * created reflectively from its type's processor class. The results are joined bucket by bucket
 * into one list.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskType;

/**
 * Hands each task to the processor of its type.
 */
public class TaskProcessorFactory {
    private TaskProcessorFactory() {
    }

    /**
     * Groups the tasks by type in the order the types first appear, runs each group with a new
     * processor and returns all results in one mutable list.
     */
    public static List<TaskResult> processTasks(List<Task> tasks) {
        List<TaskResult> results = new ArrayList<>();
        // LinkedHashMap keeps first-appearance order: for tasks A1, B1, A2 the groups are A:[A1,
        // A2] then B:[B1], so results of A come before those of B.
        Map<TaskType, List<Task>> groups = new LinkedHashMap<>();
        for (Task task : tasks) {
            groups.computeIfAbsent(task.getType(), t -> new ArrayList<>()).add(task);
        }

        for (Map.Entry<TaskType, List<Task>> group : groups.entrySet()) {
            TaskProcessor processor;
            try {
                // A fresh instance per call and group, so processors carry no state between
                // batches; the class needs an accessible no-argument constructor, and a failure
                // here ends the whole call without returning results already gathered from earlier
                // groups.
                processor = group.getKey().getProcessorClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create processor for " + group.getKey(), e);
            }
            results.addAll(processor.process(group.getValue()));
        }
        return results;
    }
}
