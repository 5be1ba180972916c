/*
 * Process-wide settings singleton. On class initialization it loads defaults from the classpath
 * resource and layers the working-folder file over them. Typed getters then trim and parse the
 * stored strings. Only the owner key is ever written back, both in memory and into the
 * working-folder file; all other values stay as loaded at startup.
 */
package ru.cynelin.agent.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent settings. Defaults come from the classpath resource agent.properties; the file
 * agent.properties in the working folder overrides them and keeps the owner across restarts.
 */
public final class AgentSettings {

    private static final Logger LOG = LoggerFactory.getLogger(AgentSettings.class);

    private static final String RESOURCE = "/agent.properties";
    private static final Path FILE = Constants.CURRENT_DIR.resolve("agent.properties");
    private static final String OWNER = "owner";

    /**
     * Created during class initialization, so a missing or unreadable resource makes the first use
     * of AgentSettings fail with ExceptionInInitializerError and later uses with
     * NoClassDefFoundError.
     */
    private static final AgentSettings INSTANCE = new AgentSettings();

    /**
     * Properties is a Hashtable, so single reads are thread-safe; setOwner is synchronized for
     * the file write.
     */
    private final Properties properties;

    private AgentSettings() {
        Properties defaults = new Properties();
        try (InputStream in = AgentSettings.class.getResourceAsStream(RESOURCE)) {
            defaults.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + RESOURCE, e);
        }
        // Lookups fall back to defaults, but put and remove touch only this level, so removing the
        // owner here lets an owner from the resource show through again.
        properties = new Properties(defaults);
        if (Files.exists(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                properties.load(in);
                LOG.info("Settings loaded from {}", FILE.toAbsolutePath());
            } catch (IOException e) {
                // An unreadable file is only logged; the agent then runs on whatever was loaded,
                // which may be just the defaults.
                LOG.error("Cannot read settings file {}", FILE.toAbsolutePath(), e);
            }
        }
    }

    public static AgentSettings getSettings() {
        return INSTANCE;
    }

    public String getComProxyHost() {
        return get("comproxy.host");
    }

    public int getComProxyPort() {
        return Integer.parseInt(get("comproxy.port"));
    }

    /**
     * The Kabinet web address, with the scheme, for opening in a browser.
     */
    public String getKabinetHost() {
        return get("kabinet.url");
    }

    public String getHubUrl() {
        return get("hub.url");
    }

    public String getUpdateServerUrl() {
        return get("update.url");
    }

    public String getStatisticsServerUrl() {
        return get("statistics.url");
    }

    /**
     * Hub poll period, in seconds.
     */
    public int getPollInterval() {
        return Integer.parseInt(get("poll.interval"));
    }

    /**
     * Cash info report period, in seconds.
     */
    public int getCashInfoInterval() {
        return Integer.parseInt(get("cashinfo.interval"));
    }

    public Duration getHubOnlineInterval() {
        // The value counts seconds, e.g. 60 gives a one-minute Duration.
        return Duration.ofSeconds(Long.parseLong(get("hub.online.interval")));
    }

    public Duration getHubOfflineInterval() {
        return Duration.ofSeconds(Long.parseLong(get("hub.offline.interval")));
    }

    public boolean getCheckUpdates() {
        // Boolean.parseBoolean gives true only for true in any letter case; any other text,
        // including yes or 1, gives false without an error.
        return Boolean.parseBoolean(get("check.updates"));
    }

    /**
     * Update check period, in seconds.
     */
    public long getCheckUpdatesInterval() {
        return Long.parseLong(get("check.updates.interval"));
    }

    /**
     * Statistics send period, in minutes.
     */
    public long getSendStatisticsInterval() {
        return Long.parseLong(get("statistics.interval"));
    }

    /**
     * Serial port of the KKT, passed to the updater.
     */
    public String getPhysicalPortName() {
        return get("physical.port");
    }

    /**
     * The Kabinet owner, or null when unknown.
     */
    public String getOwner() {
        // Read without trimming, unlike the other getters, and null when neither level has the
        // key.
        return properties.getProperty(OWNER);
    }

    /**
     * Stores the owner (null removes it) and writes it to the working-folder file, keeping the
     * other keys of that file.
     */
    public synchronized void setOwner(String owner) {
        // Memory is updated before the file, so a failed write still leaves the new owner in
        // effect until restart.
        if (owner == null) {
            properties.remove(OWNER);
        } else {
            properties.setProperty(OWNER, owner);
        }
        // The file is read afresh and only the owner key changed, so only keys already in the file
        // are written back and resource defaults never get copied into it.
        Properties file = new Properties();
        try {
            if (Files.exists(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) {
                    file.load(in);
                }
            }
            if (owner == null) {
                file.remove(OWNER);
            } else {
                file.setProperty(OWNER, owner);
            }
            // store rewrites the whole file under a new comment header, dropping the previous
            // file's comments and key order.
            try (OutputStream out = Files.newOutputStream(FILE)) {
                file.store(out, "Agent settings");
            }
        } catch (IOException e) {
            LOG.error("Cannot write settings file {}", FILE.toAbsolutePath(), e);
        }
    }

    private String get(String key) {
        // A key missing from both levels makes trim throw NullPointerException; trim also strips
        // the trailing spaces Properties.load keeps, so a value 30 followed by spaces still
        // parses.
        return properties.getProperty(key).trim();
    }
}
