/*
 * Fixed paths shared by the agent: the working folder and its documents, tasks and downloads
 * subfolders, the two download targets, and the running JVM's java launcher.
 */
package ru.cynelin.agent.settings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File locations of the agent. Relative paths resolve against the working folder, which the
 * updater shares.
 */
public final class Constants {

    /**
     * The empty path: resolving a name against it yields just that name, and toAbsolutePath turns
     * it into the working folder.
     */
    public static final Path CURRENT_DIR = Paths.get("");
    public static final Path DOCUMENTS_PATH = Paths.get("documents");
    public static final Path TASKS_PATH = Paths.get("tasks");
    public static final Path DOWNLOADS_PATH = Paths.get("downloads");
    public static final Path AGENT_UPDATE_PATH = DOWNLOADS_PATH.resolve("agent_update.zip");
    public static final Path KKT_UPDATE_PATH = DOWNLOADS_PATH.resolve("kkt_update.bin");
    /**
     * The launcher of the running JVM.
     */
    public static final Path JAVA_PATH = Paths.get(System.getProperty("java.home"), "bin", "java");

    private Constants() {
    }
}
