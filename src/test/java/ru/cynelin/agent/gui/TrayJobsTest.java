/*
 * Exercises the tray GUI built by GUICreator on the running agent. It covers the about window and
 * its licence dialog, the ComProxy menu item, CommandLineUtils, the exit item, and the rule that
 * notices repeat only on change. Swing is read and clicked on the event thread through onEdt or
 * SwingUtilities.invokeLater, while the test thread polls with AgentFixture.await, since windows
 * open after the action that asks for them. Components are found by walking the window tree and
 * matching button or label text, so the tests follow the label wording rather than the layout.
 * Device properties and the security manager are restored in finally blocks.
 */
package ru.cynelin.agent.gui;

import static java.awt.TrayIcon.MessageType.ERROR;
import static java.awt.TrayIcon.MessageType.WARNING;
import static org.junit.jupiter.api.Assertions.*;
import static ru.cynelin.agent.AgentFixture.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.*;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.utils.commandline.CommandLineException;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;
import stubs.ComProxyStub;

class TrayJobsTest {
    private static GUICreator gui;

    @BeforeAll
    static void start() throws IOException {
        AgentFixture.start();
        gui = AgentFixture.bean(GUICreator.class);
    }

    @Test
    void aboutWindowShowsTheDeviceAndItsLicences() throws Exception {
        // Waits until a device check has seen the printer online, so the about window has data to
        // show.
        AgentFixture.await(() -> {
            AgentFixture.run(AgentFixture.bean(AgentService.class), "checkFiscalPrinterState");
            return AgentFixture.bean(FiscalPrinter.class).isOnline();
        }, "printer online");
        ComProxyStub device = AgentFixture.device;
        String expiry = device.get("licence.1.expiry");
        device.set("shift.open", "true");
        device.set("unsent.documents", "3");
        // Yesterday's date puts licence 1 among the expired ones in the licence dialog.
        device.set("licence.1.expiry", date(-1, "ddMMyy"));
        try {
            Window about = onEdt(() -> {
                gui.createAboutFrame();
                return gui.getFrame();
            }, "the about window");
            // The values fill in after the window opens; "Нет данных" under "Модель" means they
            // have not arrived yet.
            AgentFixture.await(() -> !onEdt(() -> after(labels(about), "Модель"), "its labels").equals("Нет данных"), "about values");
            List<String> l = onEdt(() -> labels(about), "the about labels");
            // Each value is the label right after its title. "Версия ФФД" appears twice, so after
            // gives the value under the first title and lastIndexOf the value under the second.
            assertEquals(List.of("2.0.0-stub", "Вики Принт 57 Ф", "667.2.5", "1.05", "1.1", "ОФД Пример",
                    "ofd.example", "21101", "3"), List.of(after(l, "Версия службы маршрутизации ComProxy"),
                    after(l, "Модель"), after(l, "Версия ПО"), after(l, "Версия ФФД"),
                    l.get(l.lastIndexOf("Версия ФФД") + 1), after(l, "Наименование"), after(l, "Адрес сервера"),
                    after(l, "Порт сервера"), after(l, "Неотправленных документов")));
            assertTrue(l.contains("Смена открыта"));

            // invokeLater rather than onEdt, so the test thread does not wait on the click while
            // the licence dialog it opens is showing.
            SwingUtilities.invokeLater(() -> find(about, "Просмотр").doClick());
            AgentFixture.await(() -> dialog("Закрыть") != null, "licences dialog");
            Window licences = dialog("Закрыть");
            // Each group is its border title followed by its labels; the last label is a glyph
            // character, the same one in the first two groups.
            assertEquals(List.of(List.of("Активированные", "Лицензия ОФД", "до " + date(5, "dd.MM.yyyy"), "\uF306"),
                    List.of("Истекшие", "Работа с маркированными товарами", "до " + date(-1, "dd.MM.yyyy"), "\uF306"),
                    List.of("Неактивированные", "ФФД 1.2", "", "\uf341")), onEdt(() -> groups(licences), "the licence groups"));
            click(licences, "Закрыть");
            onEdt(() -> {
                about.dispose();
                return null;
            }, "the about window to close");
        } finally {
            device.set("shift.open", "false");
            device.set("unsent.documents", "0");
            device.set("licence.1.expiry", expiry);
        }
    }

    @Test
    void comProxyItemStartsAndRestartsTheService() throws Exception {
        // The second popup entry is a Menu, and its first item is the one whose label switches
        // between starting and restarting ComProxy.
        MenuItem item = ((Menu) gui.getTrayIcon().getPopupMenu().getItem(1)).getItem(0);
        // STUBS_RUN must be set in the environment. A changed pid file after the second switch is
        // what shows a restart happened.
        Path pid = Paths.get(System.getenv("STUBS_RUN"), "comproxy.pid");
        // With the device stopped, ComProxy counts as not running, so the item first offers to
        // start it.
        AgentFixture.device.stop();
        try {
            AgentFixture.run(gui, "updateComProxyState");
            assertEquals("Запустить ComProxy", item.getLabel());
            switchComProxyState();
            assertEquals("Перезапустить ComProxy", item.getLabel());
            assertEquals(List.of("[INFO] - Служба ComProxy запущена"), last(1));
            // The Socket constructor throws if nothing listens on 15320, so this shows the start
            // really opened the port.
            new Socket("127.0.0.1", 15320).close();
            String first = Files.readString(pid);
            switchComProxyState();
            assertEquals(List.of("[WARNING] - Служба ComProxy остановлена", "[INFO] - Служба ComProxy запущена"), last(2));
            assertNotEquals(first, Files.readString(pid));
        } finally {
            // ComProxy is stopped even when an assert failed; then the item is refreshed and the
            // device is started again on the same port.
            CommandLineUtils.execCommand("net stop ComProxy");
            AgentFixture.run(gui, "updateComProxyState");
            AgentFixture.device = ComProxyStub.start(15320, AgentFixture.STUBS.resolve("device.properties"), 5321);
        }
    }

    @Test
    void commandsGiveAllTheirOutputAndEndAtTheirTimeout() throws Exception {
        // All 20000 lines must come back, so output is not cut short.
        assertEquals(20000, CommandLineUtils.execCommand("seq 20000").size());
        // The preemptive timeout fails the test after 30 seconds instead of letting it hang on
        // 200000 lines of output.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> CommandLineUtils.execCommandRuntime("seq 200000")));
        // A 200 ms limit on a 120-second sleep must throw CommandLineException; the wait below
        // then requires the sleep process itself to end, not only the call to return.
        assertThrows(CommandLineException.class, () -> CommandLineUtils.execCommand("sleep 120", 200));
        AgentFixture.await(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("/sleep")), "the command past its timeout to end");
    }

    @Test
    void exitAsksAndExitsOnlyOnShutdown() throws Exception {
        TrayIcon icon = gui.getTrayIcon();
        // The fourth popup item is exit; its first listener is called directly, as a click would.
        ActionListener exit = icon.getPopupMenu().getItem(3).getActionListeners()[0];
        // The security manager turns System.exit into a SecurityException carrying the status, so
        // the JVM keeps running and the test can read "exit 0". checkPermission allows everything
        // else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Cancelling returns without throwing, and the icon stays in the tray.
            assertNull(answer(exit, "Отмена"));
            assertTrue(inTray(icon));
            assertEquals("exit 0", answer(exit, "Выключить").getMessage());
            assertFalse(inTray(icon));
        } finally {
            System.setSecurityManager(null);
            // Puts the icon back so later tests still find it in the tray.
            if (!inTray(icon)) {
                SystemTray.getSystemTray().add(icon);
            }
        }
    }

    @Test
    void noticesRepeatOnlyOnChange() {
        // The first call sets a known connected state without "№", so it never enters the compared
        // list. After that a KKT notice shows only when it switches between error and connected,
        // and "№ошибка 2" and "№подключена 2" are dropped.
        gui.kktConnected("ККТ подключена", false);
        gui.connectToKktError("№ошибка 1");
        gui.connectToKktError("№ошибка 2");
        gui.kktConnected("№подключена 1", false);
        gui.kktConnected("№подключена 2", false);
        // "№фн a" after "№ФН A", both WARNING, is dropped, while a change to ERROR and back shows
        // both. For licences, "№лицензия 2" and "№лицензия 4" are dropped, while "№лицензия 5"
        // shows for a licence that differs only in its date. For the cabinet, "№кабинет 0" is
        // dropped and only the switches "№кабинет 1" and "№кабинет 3" show.
        gui.showFNNotify("№ФН A", WARNING);
        gui.showFNNotify("№фн a", WARNING);
        gui.showFNNotify("№ФН B", ERROR);
        gui.showFNNotify("№ФН A", WARNING);
        LicenseInfo licence = new LicenseInfo(99, 3, "Тест", LocalDate.of(2030, 1, 1));
        gui.licenseNotify(licence, "№лицензия 1", WARNING);
        gui.licenseNotify(licence, "№лицензия 2", WARNING);
        gui.licenseNotify(new LicenseInfo(99, 1, "Другая", LocalDate.of(2030, 1, 1)), "№лицензия 3", ERROR);
        gui.licenseNotify(licence, "№лицензия 4", ERROR);
        gui.licenseNotify(new LicenseInfo(99, 3, "Тест", LocalDate.of(2030, 1, 2)), "№лицензия 5", ERROR);
        gui.kabinetConnectionChanged("№кабинет 0", true);
        gui.kabinetConnectionChanged("№кабинет 1", false);
        gui.kabinetConnectionChanged("№кабинет 2", false);
        gui.kabinetConnectionChanged("№кабинет 3", true);
        gui.kabinetConnectionChanged("№кабинет 4", true);
        assertEquals(List.of("[ERROR] - №ошибка 1", "[INFO] - №подключена 1", "[WARNING] - №ФН A", "[ERROR] - №ФН B",
                "[WARNING] - №ФН A", "[WARNING] - №лицензия 1", "[ERROR] - №лицензия 3", "[ERROR] - №лицензия 5",
                "[ERROR] - №кабинет 1", "[INFO] - №кабинет 3"),
                AgentFixture.tray().stream().filter(m -> m.contains("№")).collect(Collectors.toList()));
    }

    /** The tray item's action, on the event thread as a click runs it. */
    private static void switchComProxyState() {
        // The (Object) null cast passes one null argument to the action method instead of an empty
        // argument array.
        onEdt(() -> AgentFixture.run(gui, "switchComProxyState", (Object) null), "the ComProxy item");
    }

    /** Chooses the option in the dialog that the exit item shows; returns what the item then threw. */
    private static Throwable answer(ActionListener exit, String option) {
        // The action may not return until its dialog is answered, so it runs through invokeLater,
        // and what it threw comes back through these atomics.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            try {
                exit.actionPerformed(null);
            } catch (Throwable e) {
                thrown.set(e);
            } finally {
                answered.set(true);
            }
        });
        AgentFixture.await(() -> dialog(option) != null, option);
        // The dialog is looked up again because await only reports that it appeared.
        click(dialog(option), option);
        AgentFixture.await(answered::get, "the exit item to end");
        return thrown.get();
    }

    private static void click(Window window, String button) {
        onEdt(() -> {
            find(window, button).doClick();
            return null;
        }, "a click on " + button);
    }

    /**
     * Today plus the given days in the pattern; for example, -1 with "dd.MM.yyyy" is yesterday in
     * the dialog's date format.
     */
    private static String date(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The showing dialog with the button, or null; read on the event thread. */
    private static Window dialog(String button) {
        // Only showing JDialogs count, so a disposed dialog with the same button is skipped.
        return onEdt(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && find(w, button) != null).findFirst().orElse(null),
                "the dialogs");
    }

    /**
     * Depth first, parent before children, so labels come out in container order.
     */
    private static Stream<Component> tree(Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container
                ? Arrays.stream(((Container) c).getComponents()).flatMap(TrayJobsTest::tree) : Stream.empty());
    }

    /**
     * Exact text match; returns null when no button has it, which dialog relies on.
     */
    private static AbstractButton find(Component c, String text) {
        return (AbstractButton) tree(c).filter(b -> b instanceof AbstractButton
                && text.equals(((AbstractButton) b).getText())).findFirst().orElse(null);
    }

    private static List<String> labels(Component c) {
        return tree(c).filter(JLabel.class::isInstance).map(l -> ((JLabel) l).getText()).collect(Collectors.toList());
    }

    /**
     * If the title is missing, indexOf gives -1 and the first label comes back.
     */
    private static String after(List<String> labels, String title) {
        return labels.get(labels.indexOf(title) + 1);
    }

    /** Each titled group: its title, then its labels. */
    private static List<List<String>> groups(Component c) {
        // A group is a JComponent whose border is a CompoundBorder with a TitledBorder outside;
        // its title is put first, before its labels.
        return tree(c).filter(g -> g instanceof JComponent && ((JComponent) g).getBorder() instanceof CompoundBorder
                && ((CompoundBorder) ((JComponent) g).getBorder()).getOutsideBorder() instanceof TitledBorder)
                .map(g -> {
                    List<String> group = labels(g);
                    group.add(0, ((TitledBorder) ((CompoundBorder) ((JComponent) g).getBorder()).getOutsideBorder()).getTitle());
                    return group;
                }).collect(Collectors.toList());
    }

    /**
     * The newest n notices, oldest first; subList throws if fewer than n were shown.
     */
    private static List<String> last(int n) {
        List<String> tray = AgentFixture.tray();
        return tray.subList(tray.size() - n, tray.size());
    }

    private static boolean inTray(TrayIcon icon) {
        return Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon);
    }
}
