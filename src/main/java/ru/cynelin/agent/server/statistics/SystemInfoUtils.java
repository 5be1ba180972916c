/*
 * Reads host facts from the JVM: usable disk space of the working folder, and an OS, CPU and
 * memory snapshot built from system properties and Runtime.
 */
package ru.cynelin.agent.server.statistics;

import ru.cynelin.agent.server.statistics.domain.SystemInfo;
import ru.cynelin.agent.settings.Constants;

/**
 * Facts about the machine the agent runs on.
 */
public class SystemInfoUtils {

    private SystemInfoUtils() {
    }

    /**
     * Bytes available to the agent on the disk of its working folder.
     */
    public static long getFreeSpace() {
        // The working folder may be the empty relative path, which File reports as having no space.
        return Constants.CURRENT_DIR.toAbsolutePath().toFile().getUsableSpace();
    }

    /**
     * maxMemory is Long.MAX_VALUE when the JVM has no heap limit, and freeMemory counts only the
     * unused part of the heap allocated so far, not of maxMemory.
     */
    public static SystemInfo getSystemInfo() {
        Runtime runtime = Runtime.getRuntime();
        return new SystemInfo(
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                runtime.availableProcessors(),
                runtime.maxMemory(),
                runtime.freeMemory());
    }
}
