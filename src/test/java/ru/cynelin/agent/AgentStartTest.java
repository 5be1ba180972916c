/*
 * Starts the agent through AgentFixture and checks two effects of start-up. The GUICreator bean's
 * icon must be registered in the system tray, with its start notice shown.
 * ApplicationContextProvider must deliver a bean to a listener that was registered for the bean's
 * type before any such bean existed.
 */
package ru.cynelin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.gui.GUICreator;

class AgentStartTest {

    @Test
    void startAddsTheTrayIconWithItsHelloNotice() throws Exception {
        AgentFixture.start();
        GUICreator gui = AgentFixture.bean(GUICreator.class);
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(gui.getTrayIcon()));
        assertTrue(AgentFixture.trayShows("Агент запущен"), AgentFixture.tray().toString());
    }

    @Test
    void aListenerForATypeWithNoBeanYetIsServedWhenOneIsMade() throws Exception {
        AgentFixture.start();
        List<StringBuilder> served = new ArrayList<>();
        // The listener is registered before any StringBuilder passes through the post-processor,
        // so the served list can only fill from the call below.
        ApplicationContextProvider.addListener(StringBuilder.class, served::add);
        StringBuilder made = new StringBuilder();
        // Calling postProcessAfterInitialization directly stands for the container making a bean.
        // The listener must then get exactly this instance, once.
        AgentFixture.bean(ApplicationContextProvider.class).postProcessAfterInitialization(made, "made");
        assertEquals(List.of(made), served);
    }
}
