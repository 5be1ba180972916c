package ru.cynelin.agent.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;

class AgentSettingsTest {

    private static AgentSettings afterRestart() throws Exception {
        Constructor<AgentSettings> constructor = AgentSettings.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    void theOwnerSurvivesARestartUntilRemoved() throws Exception {
        AgentFixture.start();
        AgentSettings settings = AgentSettings.getSettings();
        String owner = settings.getOwner();
        try {
            settings.setOwner("owner@test.example");
            AgentSettings restarted = afterRestart();
            assertEquals("owner@test.example", restarted.getOwner());
            assertEquals("http://127.0.0.1:18481/api", restarted.getHubUrl());
            settings.setOwner(null);
            assertNull(settings.getOwner());
            assertNull(afterRestart().getOwner());
        } finally {
            settings.setOwner(owner);
        }
    }
}
