package ru.cynelin.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.gui.GUICreator;

class AgentStartTest {

    @Test
    void startAddsTheTrayIconWithItsHelloNotice() throws Exception {
        AgentFixture.start();
        GUICreator gui = AgentFixture.bean(GUICreator.class);
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(gui.getTrayIcon()));
        assertTrue(AgentFixture.trayShows("Агент запущен"), AgentFixture.tray().toString());
    }
}
