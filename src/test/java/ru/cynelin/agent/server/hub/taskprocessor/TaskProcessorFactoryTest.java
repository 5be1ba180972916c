/*
 * Checks that processTasks groups tasks by type in the order each type first appears: ids 1 and 4
 * (key_activation) come before id 3 (update_software), even though 3 was queued ahead of 4. Every
 * task is expected to end in ERROR, and the list returned accepts another result, so it can be
 * modified.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;

class TaskProcessorFactoryTest {

    @Test
    void tasksRunGroupedByTypeInTheOrderTheTypesAppear() throws Exception {
        AgentFixture.start();
        List<Task> tasks = ServerMapper.getInstance().getMapper().readerForListOf(Task.class).readValue(
                "[{\"taskId\":1,\"type\":\"key_activation\",\"data\":{\"key\":\"1\"}},"
                        + "{\"taskId\":3,\"type\":\"update_software\",\"data\":{\"type\":\"BOGUS\"}},"
                        + "{\"taskId\":4,\"type\":\"key_activation\",\"data\":{\"key\":\"2\"}}]");
        List<TaskResult> results = TaskProcessorFactory.processTasks(tasks);
        assertEquals(List.of(1L, 4L, 3L), results.stream().map(TaskResult::getTaskId).collect(Collectors.toList()));
        results.forEach(r -> assertEquals(TaskResultType.ERROR, r.getResult(), r.toString()));
        results.add(new TaskResult(5, TaskResultType.SUCCESS, ""));
        assertEquals(4, results.size());
    }
}
