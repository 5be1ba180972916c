/*
 * Snapshot of the OS name, version and architecture, processor count and JVM memory figures, set
 * only by its constructor and built by SystemInfoUtils.getSystemInfo.
 */
package ru.cynelin.agent.server.statistics.domain;

/** Информация о системе */
public class SystemInfo {
    /**
     * Values of the os.name, os.version and os.arch system properties.
     */
    private String osName;
    private String osVersion;
    private String osArch;
    /** Число процессоров */
    private int processors;
    /** Память, доступная агенту, в байтах */
    private long maxMemory;
    /** Свободная память агента, в байтах */
    private long freeMemory;

    public SystemInfo(String osName, String osVersion, String osArch, int processors, long maxMemory, long freeMemory) {
        this.osName = osName;
        this.osVersion = osVersion;
        this.osArch = osArch;
        this.processors = processors;
        this.maxMemory = maxMemory;
        this.freeMemory = freeMemory;
    }
}
