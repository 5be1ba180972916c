/*
 * Runs the update jobs against UpdateStub, the hub and ComProxyStub. It covers the periodic update
 * check and its server notices, hub update_software tasks and their results, recovery of a staged
 * update in UpdaterHelper, and the FN expiry and fill notices of CheckUpdateThread. Each wait
 * looks only at tray notices raised after a recorded position. Task results are read from the
 * hub's records.jsonl.
 */
package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.settings.Constants;
import stubs.ComProxyStub;
import stubs.UpdateStub;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateJobsTest {
    /**
     * A file here is what UpdateStub, started on the patches folder, offers as a newer agent
     * version; its three bytes are enough.
     */
    private static final Path PATCH = Paths.get("patches", "AGENT-1.0.1.zip");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter DDMMYY = DateTimeFormatter.ofPattern("ddMMyy");

    @BeforeAll
    static void start() throws IOException {
        AgentFixture.start();
    }

    /**
     * Only notices from index from onward count, so an earlier test's notices cannot satisfy a
     * wait; the copy keeps the list fixed while it is searched.
     */
    private static boolean shownSince(int from, String text) {
        List<String> tray = List.copyOf(AgentFixture.tray());
        return tray.subList(from, tray.size()).stream().anyMatch(m -> m.contains(text));
    }

    @Test
    @Order(1)
    void updateCheckReportsANewerPatchAndAStoppedServer() throws IOException {
        // Taken before the patch is written so only notices raised from here count.
        int from = AgentFixture.tray().size();
        Files.write(PATCH, new byte[]{1, 2, 3});
        try {
            AgentFixture.await(() -> shownSince(from, "[INFO] - Доступна новая версия"), "update notice");
        } finally {
            // Deleted once the notice shows, so the next test begins with no newer patch on offer.
            Files.delete(PATCH);
        }
        AgentFixture.update.stop();
        try {
            AgentFixture.await(() -> shownSince(from, "[ERROR] - Ошибка работы с сервером обновлений"), "server error");
            // A product the server does not know is never asked about, so the stopped server does not matter.
            assertTrue(AgentFixture.bean(UpdateServerBridge.class)
                    .requestUpdatesList(null, AgentServiceVersion.VERSION, null).getPatches().isEmpty());
        } finally {
            // Restarted on the same port and folder; the final wait needs the notice that the
            // connection is back.
            AgentFixture.update = UpdateStub.start(18482, Paths.get("patches"));
        }
        AgentFixture.await(() -> shownSince(from, "Связь с сервером обновлений установлена"), "server back");
    }

    @Test
    @Order(2)
    void updateTaskRunsTheUpdaterOrWarnsWithNothingNewer() throws Exception {
        HubServerBridge hub = AgentFixture.bean(HubServerBridge.class);
        String uuid = AgentFixture.device.get("uuid");
        AgentFixture.await(() -> AgentFixture.bean(FiscalPrinter.class).isOnline(), "device");
        // The agent registers with the hub's code so that tasks queued for the device uuid reach
        // it; unregister in finally undoes this.
        hub.register(AgentFixture.hub.getCode());
        int from = AgentFixture.tray().size();
        Files.write(PATCH, new byte[]{1, 2, 3});
        try {
            AgentFixture.hub.queue("{\"taskId\":7101,\"type\":\"update_software\",\"data\":{\"type\":\"AGENT\"}}", uuid);
            // With a newer patch present, task 7101 ends in SUCCESS and the tray reports the
            // installed update.
            AgentFixture.await(() -> taskResult(7101) != null, "result of task 7101");
            assertEquals("SUCCESS", taskResult(7101));
            AgentFixture.await(() -> shownSince(from, "[INFO] - Обновление успешно установлено"), "update result");

            Files.delete(PATCH);
            AgentFixture.hub.queue("{\"taskId\":7102,\"type\":\"update_software\",\"data\":{\"type\":\"AGENT\"}}", uuid);
            AgentFixture.await(() -> taskResult(7102) != null, "result of task 7102");
            // With the patch gone, the same kind of task reports WARNING.
            assertEquals("WARNING", taskResult(7102));

            // At start, a staged task whose downloaded file is gone is reported done and its files removed.
            Files.delete(Constants.AGENT_UPDATE_PATH);
            TaskFileCreator.create(FileType.UPD_AGENT_TASK_DATA, ServerMapper.getInstance().createAnyData("{\"taskId\":7103}", Task.class));
            TaskFileCreator.create(FileType.UPDATE_AGENT);
            AgentFixture.bean(UpdaterHelper.class).processUpdate();
            AgentFixture.await(() -> taskResult(7103) != null, "result of task 7103");
            assertEquals("SUCCESS", taskResult(7103));
            // An empty listing shows that both task files created above were removed.
            assertEquals(List.of(), List.of(Constants.TASKS_PATH.toFile().list()));
        } finally {
            Files.deleteIfExists(PATCH);
            // Removes the download task 7101 may have left.
            Files.deleteIfExists(Paths.get("downloads", "agent_update.zip"));
            hub.unregister();
        }
    }

    @Test
    void fnNoticesGoByTheDaysLeftThenByTheFill() {
        ComProxyStub device = AgentFixture.device;
        Map<String, String> saved = new HashMap<>();
        // The four values are saved first and written back in finally, so the shared device keeps
        // its FN state for other tests.
        Stream.of("fn.expiry", "fn.registered", "fiscal.mode", "fn.almost.full").forEach(k -> saved.put(k, device.get(k)));
        device.set("fn.registered", "true");
        device.set("fiscal.mode", "true");
        device.set("fn.almost.full", "true");
        try {
            // The notice counts one day less than the date set: 6 gives "5 дней" and 31 gives "30
            // дней", while 1 already counts as expired. At 32 the expiry notice gives way, and the
            // almost-full flag set above decides the notice.
            fnNotice(1, "[ERROR] - Срок действия ФН истёк");
            fnNotice(6, "[ERROR] - Срок действия ФН истекает через 5 дней");
            fnNotice(31, "[WARNING] - Срок действия ФН истекает через 30 дней");
            fnNotice(32, "[WARNING] - ФН заполнен более чем на 90%");
        } finally {
            saved.forEach(device::set);
        }
    }

    /**
     * Sets the expiry that many days ahead in ddMMyy, runs checkFNState once and waits for the
     * text among the new notices.
     */
    private static void fnNotice(int daysToExpiry, String text) {
        int from = AgentFixture.tray().size();
        AgentFixture.device.set("fn.expiry", LocalDate.now().plusDays(daysToExpiry).format(DDMMYY));
        AgentFixture.run(AgentFixture.bean(CheckUpdateThread.class), "checkFNState");
        AgentFixture.await(() -> shownSince(from, text), text);
    }

    /** The result the hub stand-in recorded for the task, or null. */
    private static String taskResult(long taskId) {
        try {
            // Each line is one JSON record, and the first task_result for the id wins. A missing
            // or unreadable file gives null, so await keeps polling.
            for (String line : Files.readAllLines(Paths.get("hub", "records.jsonl"))) {
                JsonNode record = MAPPER.readTree(line);
                if (record.path("method").asText().equals("task_result") && record.path("data").path("taskId").asLong() == taskId) {
                    return record.path("result").asText();
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
