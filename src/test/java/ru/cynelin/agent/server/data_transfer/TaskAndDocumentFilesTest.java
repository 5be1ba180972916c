/*
 * Writes task files into TASKS_PATH by hand and checks how TaskFileReader reads and deletes them.
 * Numbered result files carry the task id in their name and JSON inside; readResult returns the
 * highest number, so deleting task 12 exposes task 3, and deleting both leaves null. The GUI file
 * holds a bare word, read as TRUE or FALSE, and as null once deleted.
 */
package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.cynelin.agent.settings.Constants.TASKS_PATH;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.server.hub.task.TaskResultType;

class TaskAndDocumentFilesTest {
    @BeforeAll
    static void start() throws Exception {
        AgentFixture.start();
    }

    @Test
    void theResultOfTheHighestTaskNumberAndTheGuiResultAreRead() throws Exception {
        Files.createDirectories(TASKS_PATH);
        // As strings "12" sorts before "3", so this pair checks that the highest number is chosen
        // by numeric value.
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_result-3.tsk"), "{\"taskId\":3,\"result\":\"ERROR\",\"message\":\"a\"}");
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_result-12.tsk"), "{\"taskId\":12,\"result\":\"SUCCESS\",\"message\":\"b\"}");
        assertEquals("b", TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT).getMessage());
        TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, 12);
        assertEquals(TaskResultType.ERROR, TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT).getResult());
        TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, 3);
        assertNull(TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT));

        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_gui.tsk"), "success");
        // Lower-case "success" reads as TRUE, while "ERROR" reads as FALSE.
        assertEquals(Boolean.TRUE, TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_gui.tsk"), "ERROR");
        assertEquals(Boolean.FALSE, TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
        TaskFileReader.deleteTaskFile(FileType.UPD_KKT_TASK_GUI);
        assertNull(TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
    }
}
