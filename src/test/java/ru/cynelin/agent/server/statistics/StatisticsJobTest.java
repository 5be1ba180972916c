/*
 * Checks that a statistics send carries the device: its uuid, its factory number, the model and a
 * version of the form "100.major.minor.patch" built from AgentServiceVersion. The post is read as
 * the next line of the record file kept by the fixture's statistics service.
 */
package ru.cynelin.agent.server.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentFixture;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.semver.Version;

class StatisticsJobTest {

    @Test
    void statisticsPostCarriesTheDevice() throws Exception {
        AgentFixture.start();
        // The post's data comes from the device, so it must be online first.
        AgentFixture.await(() -> AgentFixture.bean(FiscalPrinter.class).isOnline(), "device online");
        StatisticsServerBridge bridge = AgentFixture.bean(StatisticsServerBridge.class);
        // The scheduled run at start may have sent already; the next one is due only after the interval.
        Field last = StatisticsServerBridgeImpl.class.getDeclaredField("lastSendStatistic");
        last.setAccessible(true);
        // Clearing the field lets sendStatistics send now, whatever the last send time was.
        last.set(bridge, null);
        Path record = AgentFixture.statistics.getRecordFile();
        // The new post is expected at index before, the first line added after this count.
        int before = Files.exists(record) ? Files.readAllLines(record).size() : 0;

        bridge.sendStatistics();

        AgentFixture.await(() -> lines(record).size() > before, "statistics post");
        JsonNode post = new ObjectMapper().readTree(lines(record).get(before));
        assertEquals(AgentFixture.device.get("uuid"), post.path("uuid").asText());
        assertEquals(AgentFixture.device.get("factory.number"), post.path("data").path("kktFactoryNumber").asText());
        assertEquals("VIKI_PRINT_57", post.path("model").asText());
        Version version = AgentServiceVersion.VERSION;
        assertEquals("100." + version.getMajor() + "." + version.getMinor() + "." + version.getPatch(),
                post.path("version").asText());
    }

    /**
     * Any read failure, including a missing file, gives an empty list, so await keeps polling
     * instead of failing.
     */
    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (Exception e) {
            return List.of();
        }
    }
}
