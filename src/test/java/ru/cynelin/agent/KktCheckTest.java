/*
 * Drives the agent's periodic device check against ComProxyStub and reads the result from two
 * places: the first tray menu item's label and the tray notices. Each step repeats
 * AgentService.checkFiscalPrinterState through AgentFixture.await until the expected state shows.
 * The shared device is stopped or changed inside try blocks and restored in finally, so later
 * tests find it connected.
 */
package ru.cynelin.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Menu;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.gui.GUICreator;
import stubs.ComProxyStub;

class KktCheckTest {
    private static AgentService service;
    /**
     * The first entry of the tray popup, cast to Menu; the checks read its enabled flag and the
     * bracketed error at the end of its label.
     */
    private static Menu kabinet;

    @BeforeAll
    static void start() throws IOException {
        AgentFixture.start();
        service = AgentFixture.bean(AgentService.class);
        kabinet = (Menu) AgentFixture.bean(GUICreator.class).getTrayIcon().getPopupMenu().getItem(0);
    }

    @Test
    void minuteCheckTellsConnectedFromNoKktAndNoComProxy() throws IOException {
        check(null);
        assertTrue(kabinet.isEnabled());
        // Counts are taken before the outage so the final asserts can demand exactly one new
        // notice of each kind, however many notices earlier tests left in the tray.
        long noKkt = count("[ERROR] - Нет связи с ККТ");
        long connected = count("[INFO] - ККТ подключена");
        // Stopping the device frees port 15320, which the socket below then takes without
        // answering.
        AgentFixture.device.stop();
        try {
            // ComProxy accepts, but no device answers behind it
            try (ServerSocket silent = new ServerSocket(15320, 50, InetAddress.getLoopbackAddress())) {
                check("Нет связи с ККТ");
            }
            // Once try-with-resources has closed the socket nothing listens on the port, so the
            // label moves on to the ComProxy error and the menu is disabled.
            check("Нет связи со службой маршрутизации ComProxy");
            assertFalse(kabinet.isEnabled());
        } finally {
            // Restarted in finally so a failed assert still leaves a device for later tests; the
            // field is reassigned because start returns a new instance.
            AgentFixture.device = ComProxyStub.start(15320, AgentFixture.STUBS.resolve("device.properties"), 5321);
        }
        check(null);
        assertTrue(kabinet.isEnabled());
        assertEquals(noKkt + 1, count("[ERROR] - Нет связи с ККТ"));
        assertEquals(connected + 1, count("[INFO] - ККТ подключена"));
    }

    @Test
    void minuteCheckWarnsOfALicenceExpiringInFiveDays() {
        String expiry = AgentFixture.device.get("licence.1.expiry");
        // Five days from today, written in ddMMyy, is what makes the expected notice say 5 days.
        AgentFixture.device.set("licence.1.expiry", LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("ddMMyy")));
        try {
            String notice = "[WARNING] - Срок действия «Работа с маркированными товарами» истекает через 5 дней";
            AgentFixture.await(() -> {
                AgentFixture.run(service, "checkFiscalPrinterState");
                return AgentFixture.trayShows(notice);
            }, notice);
        } finally {
            AgentFixture.device.set("licence.1.expiry", expiry);
        }
    }

    /**
     * Runs the check until the cabinet menu label carries the error, or none for null.
     */
    private static void check(String error) {
        AgentFixture.await(() -> {
            AgentFixture.run(service, "checkFiscalPrinterState");
            // For null the label must hold no bracket at all; otherwise it must end with the error
            // in brackets, e.g. "(Нет связи с ККТ)".
            return error == null ? !kabinet.getLabel().contains("(") : kabinet.getLabel().endsWith("(" + error + ")");
        }, String.valueOf(error));
    }

    private static long count(String notice) {
        // An exact match, so notices that only contain the text are not counted.
        return AgentFixture.tray().stream().filter(notice::equals).count();
    }
}
