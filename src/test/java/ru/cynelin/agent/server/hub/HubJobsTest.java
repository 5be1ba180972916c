/*
 * Drives the agent end to end through the fixture's hub and device, with the tests run in a fixed
 * order that shares one connection's state. The tests connect with the code, check the counters
 * and cash info reports, run registration and close-FN tasks, see a key activation fail, and then
 * disconnect, so each test relies on the ones before it. Assertions read three things: the hub's
 * records in hub/records.jsonl, tray messages shown since a test began, and device state through
 * device.get. Swing forms are filled and pressed on the event thread, and press closes any message
 * dialogs a click shows. Device keys listed in stubs/device.properties are saved first and written
 * back at the end.
 */
package ru.cynelin.agent.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cynelin.agent.AgentFixture.await;
import static ru.cynelin.agent.AgentFixture.device;
import static ru.cynelin.agent.AgentFixture.hub;
import static ru.cynelin.agent.AgentFixture.onEdt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.LimitDigitalTextField;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

/**
 * Order matters: later tests need the KKT connected by test 2 and the FN registered by test 4, and
 * test 9 ends the connection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubJobsTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The device's values at start for every key named in device.properties; restore writes them
     * back, including the ones the tests change.
     */
    private static final Map<String, String> SAVED = new HashMap<>();
    /**
     * Both looked up once in start, after the fixture is up, and shared by all tests.
     */
    private static GUICreator gui;
    private static HubServerBridge bridge;

    @BeforeAll
    static void start() throws Exception {
        // Must run before the bean lookups below.
        AgentFixture.start();
        gui = AgentFixture.bean(GUICreator.class);
        bridge = AgentFixture.bean(HubServerBridge.class);
        Properties keys = new Properties();
        try (InputStream in = Files.newInputStream(AgentFixture.STUBS.resolve("device.properties"))) {
            keys.load(in);
        }
        // Values come from the device as it is now, not from the file, so restore returns the
        // device to its state before this class ran.
        keys.stringPropertyNames().forEach(k -> SAVED.put(k, device.get(k)));
        // Starts disconnected, so the connect form is the path taken by the first two tests.
        device.set("kkt.registered", "0");
    }

    @AfterAll
    static void restore() {
        // Reset here as well, so a failure in test 6 before it re-enables reports does not leave
        // the hub refusing them.
        hub.setRefuseReports(false);
        try {
            // Unregisters only when the run ended still connected, for example when test 9 failed;
            // the finally block writes the device values back even if unregister throws.
            if ("1".equals(device.get("kkt.registered"))) {
                bridge.unregister();
            }
        } finally {
            SAVED.forEach(device::set);
        }
    }

    @Test
    @Order(1)
    void aCodeOfWrongLengthIsRefusedWithoutConnecting() throws Exception {
        // Four digits fill only four fields; the press must show exactly one dialog, the length
        // message, and must not connect.
        List<String> dialogs = enterCodeAndConnect("1234");
        assertEquals(List.of("Код состоит из 5 цифр."), dialogs);
        // The same message must also end the text of one of the form's labels.
        assertTrue(onEdt(() -> find(gui.getFrame(), JLabel.class), "the form's labels").stream()
                .anyMatch(l -> l.getText().endsWith("Код состоит из 5 цифр.")));
        assertEquals("0", device.get("kkt.registered"));
        // Disposes the connect form so that no window from this test stays open for later tests.
        onEdt(() -> {
            gui.getFrame().dispose();
            return null;
        }, "the form to close");
    }

    @Test
    @Order(2)
    void theCodeConnectsTheKktAndReportsItsState() throws Exception {
        // Records accumulate over the whole run, so counts are taken first and growth is checked
        // against them.
        int registers = records("register/v1").size();
        int cashInfos = records("cash_info_report/v1").size();
        int counters = records("counters_report/v1").size();
        int from = AgentFixture.tray().size();
        // The hub's own code must connect without any dialog, and a successful connect leaves the
        // form no longer displayable.
        assertEquals(List.of(), enterCodeAndConnect(hub.getCode()));
        assertFalse(onEdt(() -> gui.getFrame().isDisplayable(), "the form"));
        assertEquals("1", device.get("kkt.registered"));
        assertEquals(registers + 1, records("register/v1").size());
        assertShown(from, "[INFO] - ККТ подключена к Кабинету");
        // The owner is checked both in the settings in memory and in the agent.properties written
        // to disk.
        assertEquals("owner@kabinet.example", AgentSettings.getSettings().getOwner());
        assertEquals("owner@kabinet.example", writtenOwner());
        // These reports follow the connect without being asked for, so they are awaited rather
        // than counted at once.
        await(() -> records("cash_info_report/v1").size() > cashInfos, "cash info report");
        await(() -> records("counters_report/v1").size() > counters, "counters report");
    }

    @Test
    @Order(3)
    void cashInfoAndCountersCarryTheDeviceValues() {
        // The numbers are chosen to agree: cash sales less returns, 1000.00 − 250.50 = 749.50,
        // equals the drawer's 749.50, so cashSum and cashEnd both expect 74950 in hundredths.
        // Cashless is a comma list of separate sums, 500.00 + 100.25 − 50.00 = 550.25, giving
        // 55025.
        device.set("sales.cash", "1000.00");
        device.set("returns.cash", "250.50");
        device.set("sales.cashless", "500.00,100.25");
        device.set("returns.cashless", "50.00");
        device.set("cash.drawer", "749.50");
        device.set("unsent.documents", "2");
        device.set("shift.open", "true");
        int counters = records("counters_report/v1").size();
        bridge.sendCounters();
        await(() -> records("counters_report/v1").size() > counters, "counters report");
        JsonNode data = last("counters_report/v1").get("data");
        assertEquals(74950, data.get("cashSum").asLong());
        assertEquals(55025, data.get("cashlessSum").asLong());
        assertEquals(74950, data.get("cashEnd").asLong());
        assertEquals(2, data.get("unsentOfdDocuments").asLong());
        assertEquals("OPEN", data.get("shiftStatus").asText());
        // Closes the shift again so the open shift does not carry into the registration tests.
        device.set("shift.open", "false");

        int cashInfos = records("cash_info_report/v1").size();
        bridge.sendCashInfo(true);
        await(() -> records("cash_info_report/v1").size() > cashInfos, "cash info report");
        JsonNode info = last("cash_info_report/v1").get("data");
        assertEquals(device.get("fn.number"), info.at("/kktInfo/fnNumber").asText());
        assertEquals(device.get("factory.number"), info.at("/kktInfo/kktFactoryNumber").asText());
        assertEquals(device.get("shop.organization"), info.at("/shopInfo/legalName").asText());
        assertTrue(info.get("isFN").asBoolean());
    }

    @Test
    @Order(4)
    void aRegistrationTaskRegistersTheFnAndReportsIt() throws Exception {
        // Sets up the state that the device's FN_REGISTRATION accepts for a first registration: FN
        // not registered, not in fiscal mode, archive open.
        device.set("fn.registered", "false");
        device.set("fiscal.mode", "false");
        device.set("fn.archive.closed", "false");
        JsonNode[] outcome = runTask("registration.json");
        assertEquals("SUCCESS", outcome[0].get("result").asText());
        assertEquals("true", device.get("fn.registered"));
        // The registry number comes from the task file and must now be held by the device.
        assertEquals("0000000001047987", device.get("registry.number"));
        JsonNode report = outcome[1].get("data");
        assertEquals("REGISTRATION", report.get("type").asText());
        // The report's FD number must match the one the device just wrote, and the fiscal sign
        // must be exactly ten digits.
        assertEquals(device.get("fd.number"), report.at("/registrationData/numberFd").asText());
        assertTrue(report.at("/registrationData/fiscalSign").asText().matches("\\d{10}"), report.toString());
        assertTrue(report.get("error").isNull());
    }

    @Test
    @Order(5)
    void aTaskForAnotherFnIsRefused() throws Exception {
        // Taken first: a refused task must not write a fiscal document, so the FD number must stay
        // the same.
        String fd = device.get("fd.number");
        JsonNode[] outcome = runTask("registration-wrong-fn.json");
        assertEquals("ERROR", outcome[0].get("result").asText());
        // The task result is ERROR, and the registration report carries the reason as its error
        // code.
        assertEquals("FN_IS_DIFFERENT", outcome[1].at("/data/error/code").asText());
        assertEquals(fd, device.get("fd.number"));
    }

    @Test
    @Order(6)
    void aRefusedReportIsKeptAndSentAgain() throws Exception {
        // With reports refused, the report's result is REQUEST_FAILURE and the agent keeps it as
        // one file in DOCUMENTS_PATH; this assumes that folder is empty when the test starts.
        hub.setRefuseReports(true);
        JsonNode[] outcome = runTask("registration-wrong-fn.json");
        assertEquals("REQUEST_FAILURE", outcome[1].get("result").asText());
        await(() -> documents().size() == 1, "the kept report");
        // a second kept report, and one that cannot be read, which stays
        Files.copy(documents().get(0), Constants.DOCUMENTS_PATH.resolve("registration-copy.document"));
        // A file holding only "{" cannot be parsed as a report.
        Path unreadable = Files.writeString(Constants.DOCUMENTS_PATH.resolve("registration-unreadable.document"), "{");
        int reports = records("registration_report/v1").size();
        hub.setRefuseReports(false);
        // Sending is started by hand once the hub accepts reports again.
        bridge.sendAll();
        // Done when only the unreadable file is left, meaning both readable copies were sent and
        // removed while the broken one was kept.
        await(() -> documents().equals(List.of(unreadable)), "the kept reports to be sent");
        // Removed by hand so later tests and runs see an empty folder.
        Files.delete(unreadable);
        // Two sends: the kept report and its copy. The first of them was answered OK and still
        // carries the original FN_IS_DIFFERENT error.
        assertEquals(reports + 2, records("registration_report/v1").size());
        JsonNode resent = records("registration_report/v1").get(reports);
        assertEquals("OK", resent.get("result").asText());
        assertEquals("FN_IS_DIFFERENT", resent.at("/data/error/code").asText());
    }

    @Test
    @Order(7)
    void aCloseFnTaskClosesTheArchive() throws Exception {
        // Closing the archive needs a registered FN in fiscal mode; runTask also closes the shift,
        // since an open shift is refused.
        device.set("fn.registered", "true");
        device.set("fiscal.mode", "true");
        int from = AgentFixture.tray().size();
        JsonNode[] outcome = runTask("close-fn.json");
        assertEquals("SUCCESS", outcome[0].get("result").asText());
        assertEquals("true", device.get("fn.archive.closed"));
        assertEquals("CLOSE_FN", outcome[1].at("/data/type").asText());
        // Closing writes a fiscal document, and its FD number is the one reported.
        assertEquals(device.get("fd.number"), outcome[1].at("/data/registrationData/numberFd").asText());
        assertShown(from, "[INFO] - Архив ФН закрыт");
    }

    @Test
    @Order(8)
    void aKeyTheDeviceRefusesEndsInAnError() throws Exception {
        int from = AgentFixture.tray().size();
        int results = records("task_result").size();
        // Queued directly rather than through runTask, because runTask expects a registration task
        // type.
        hub.queue(Files.readString(AgentFixture.STUBS.resolve("tasks/key-activation.json")), null);
        await(() -> records("task_result").size() > results, "the task result");
        JsonNode result = records("task_result").get(results);
        assertEquals("key_activation", result.at("/data/taskType").asText());
        assertEquals("ERROR", result.get("result").asText());
        // Only the start of the message is checked; the device's detail follows it.
        assertShown(from, "[ERROR] - Ошибка активации услуги:");
    }

    @Test
    @Order(9)
    void disconnectingUnregistersTheKkt() throws Exception {
        int unregisters = records("unregister/v1").size();
        int from = AgentFixture.tray().size();
        onEdt(() -> {
            // The disconnect form replaces the connect form as the one that press searches.
            gui.createUnRegFrame();
            return null;
        }, "the disconnect form");
        assertEquals(List.of(), press("Отключить"));
        assertEquals("0", device.get("kkt.registered"));
        assertEquals(unregisters + 1, records("unregister/v1").size());
        assertShown(from, "[WARNING] - ККТ отключена от Кабинета");
        // The owner must be cleared in memory and absent from the written file, where getProperty
        // gives null.
        assertNull(AgentSettings.getSettings().getOwner());
        assertNull(writtenOwner());
    }

    /** Queues a task file of stubs/tasks; returns the hub's records of its result and its registration report. */
    private static JsonNode[] runTask(String file) throws IOException {
        // Registration and close-FN are refused while a shift is open, so every task starts with
        // the shift closed.
        device.set("shift.open", "false");
        int results = records("task_result").size();
        int reports = records("registration_report/v1").size();
        // The report is read as soon as the result appears, at the first index after the earlier
        // count, so it must already be recorded by then, or get throws.
        hub.queue(Files.readString(AgentFixture.STUBS.resolve("tasks").resolve(file)), null);
        await(() -> records("task_result").size() > results, "the task result");
        JsonNode result = records("task_result").get(results);
        // Every task file run here must be of registration type.
        assertEquals("registration", result.at("/data/taskType").asText());
        return new JsonNode[]{result, records("registration_report/v1").get(reports)};
    }

    /**
     * Puts one digit into each field in the order of the component tree; a code shorter than the
     * number of fields leaves the rest as they were, and a longer one throws in get.
     */
    private static List<String> enterCodeAndConnect(String code) throws Exception {
        onEdt(() -> {
            gui.createRegFrame();
            List<LimitDigitalTextField> fields = find(gui.getFrame(), LimitDigitalTextField.class);
            for (int i = 0; i < code.length(); i++) {
                fields.get(i).setText(code.substring(i, i + 1));
            }
            return null;
        }, "the connect form");
        return press("Подключить");
    }

    /**
     * Presses the button of the open form on the event thread; closes and returns the message dialogs it shows
     * until the press has ended.
     */
    private static List<String> press(String label) {
        // Matches the exact button text and throws if the open form has no such button.
        JButton button = onEdt(() -> find(gui.getFrame(), JButton.class).stream()
                .filter(b -> label.equals(b.getText())).findFirst().orElseThrow(), "the button " + label);
        AtomicBoolean pressed = new AtomicBoolean();
        // The click is posted rather than run on the event thread, so this thread can keep
        // polling. A modal dialog shown inside doClick runs a nested event loop, so the polls
        // below still run, dispose the dialog, and let the click return.
        SwingUtilities.invokeLater(() -> {
            button.doClick();
            pressed.set(true);
        });
        List<String> messages = new ArrayList<>();
        // Each poll collects the text of every showing message dialog and disposes it; await
        // repeats the poll until pressed turns true, which happens only after doClick has
        // returned.
        await(() -> onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    find((JDialog) w, JOptionPane.class).forEach(p -> messages.add(String.valueOf(p.getMessage())));
                    w.dispose();
                }
            }
            return pressed.get();
        }, "the dialogs of " + label), "the press of " + label + " to end");
        return messages;
    }

    /** The owner as the working folder's agent.properties keeps it for the next start. */
    private static String writtenOwner() throws IOException {
        Properties file = new Properties();
        // Resolved against the working folder of the test run.
        try (InputStream in = Files.newInputStream(Paths.get("agent.properties"))) {
            file.load(in);
        }
        return file.getProperty("owner");
    }

    /**
     * Depth first, root before children and children in getComponents order, so the digit fields
     * come back in the form's layout order; the root itself counts if it matches.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(find(c, type));
            }
        }
        return found;
    }

    private static void assertShown(int from, String text) {
        // Only messages from index from onward are searched, so text left by an earlier test
        // cannot pass; the failure message lists the whole tray.
        List<String> tray = List.copyOf(AgentFixture.tray());
        assertTrue(tray.subList(from, tray.size()).stream().anyMatch(m -> m.contains(text)), tray.toString());
    }

    private static List<JsonNode> records(String method) {
        // A missing file gives an empty list. The whole file is read again on every call, so
        // counts include every record since the run began.
        Path file = Paths.get("hub", "records.jsonl");
        List<JsonNode> found = new ArrayList<>();
        try {
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                JsonNode record = MAPPER.readTree(line);
                if (record.get("method").asText().equals(method)) {
                    found.add(record);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static JsonNode last(String method) {
        List<JsonNode> found = records(method);
        // Throws when the hub has no record of that method.
        return found.get(found.size() - 1);
    }

    private static List<Path> documents() {
        // A missing or unreadable folder counts as having no documents.
        try (Stream<Path> files = Files.list(Constants.DOCUMENTS_PATH)) {
            return files.toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
