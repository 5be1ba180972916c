package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cynelin.agent.settings.Constants.DOCUMENTS_PATH;
import static ru.cynelin.agent.settings.Constants.TASKS_PATH;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;

class TaskAndDocumentFilesTest {
    private static final ObjectMapper MAPPER = ServerMapper.getInstance().getMapper();

    @BeforeAll
    static void start() throws Exception {
        AgentFixture.start();
    }

    @Test
    void taskFilesAreWrittenAndTheirDataTurnsIntoResults() throws Exception {
        while (ServerTrafficHolder.getInstance().getResultQueueSize() > 0) {
            ServerTrafficHolder.getInstance().getResult();
        }
        TaskFileCreator.create(FileType.UPDATE_AGENT);
        assertTrue(TaskFileReader.checkTaskToUpdate(FileType.UPDATE_AGENT));
        assertEquals("", Files.readString(TASKS_PATH.resolve("update_agent.tsk")));
        TaskFileCreator.create(FileType.UPD_AGENT_TASK_DATA, MAPPER.readValue("{\"taskId\":41}", Task.class));
        TaskResult data = MAPPER.readValue(TASKS_PATH.resolve("upd_agent_task_data-41.tsk").toFile(), TaskResult.class);
        assertEquals(41, data.getTaskId());
        assertNull(data.getResult());
        Files.writeString(TASKS_PATH.resolve("update_agent-41.tsk"), "");

        TaskFileCreator.deleteAllTaskDataFiles(FileType.UPDATE_AGENT);
        assertFalse(Files.exists(TASKS_PATH.resolve("upd_agent_task_data-41.tsk")));
        assertFalse(Files.exists(TASKS_PATH.resolve("update_agent-41.tsk")));
        assertTrue(TaskFileReader.checkTaskToUpdate(FileType.UPDATE_AGENT));
        TaskResult queued = ServerTrafficHolder.getInstance().getResult();
        assertEquals(41, queued.getTaskId());
        assertEquals(TaskResultType.SUCCESS, queued.getResult());
        TaskFileReader.deleteTaskFile(FileType.UPDATE_AGENT);
        assertFalse(TaskFileReader.checkTaskToUpdate(FileType.UPDATE_AGENT));
    }

    @Test
    void theResultOfTheHighestTaskNumberAndTheGuiResultAreRead() throws Exception {
        Files.createDirectories(TASKS_PATH);
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_result-3.tsk"), "{\"taskId\":3,\"result\":\"ERROR\",\"message\":\"a\"}");
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_result-12.tsk"), "{\"taskId\":12,\"result\":\"SUCCESS\",\"message\":\"b\"}");
        assertEquals("b", TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT).getMessage());
        TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, 12);
        assertEquals(TaskResultType.ERROR, TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT).getResult());
        TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, 3);
        assertNull(TaskFileReader.readResult(FileType.UPD_KKT_TASK_RESULT));

        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_gui.tsk"), "success");
        assertEquals(Boolean.TRUE, TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
        Files.writeString(TASKS_PATH.resolve("upd_kkt_task_gui.tsk"), "ERROR");
        assertEquals(Boolean.FALSE, TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
        TaskFileReader.deleteTaskFile(FileType.UPD_KKT_TASK_GUI);
        assertNull(TaskFileReader.readGUIResult(FileType.UPD_KKT_TASK_GUI));
    }

    @Test
    void aSavedDocumentIsListedUntilDeleted() throws Exception {
        DocumentsFileProcessor.deleteAllDocuments();
        RegistrationRequestData document = new RegistrationRequestData(new RegistrationEntity(RegistrationType.CLOSE_FN)
                .setErrorMessage("Смена открыта").setErrorCode(RegistrationErrorCode.SHIFT_IS_OPENED));
        DocumentsFileProcessor.saveDocument(DocumentType.REGISTRATION, document);
        Files.writeString(DOCUMENTS_PATH.resolve("other-1.document"), "{}");

        Map<File, ? extends DocumentsRequestData> unsent = DocumentsFileProcessor.getUnsentDocuments();
        assertEquals(1, unsent.size());
        File file = unsent.keySet().iterator().next();
        assertTrue(file.getName().startsWith("registration-"), file.getName());
        assertEquals(MAPPER.writeValueAsString(document), MAPPER.writeValueAsString(unsent.get(file)));
        DocumentsFileProcessor.deleteDocument(file);
        assertTrue(DocumentsFileProcessor.getUnsentDocuments().isEmpty());

        DocumentsFileProcessor.deleteAllDocuments();
        try (Stream<?> left = Files.list(DOCUMENTS_PATH)) {
            assertEquals(0, left.count());
        }
    }
}
