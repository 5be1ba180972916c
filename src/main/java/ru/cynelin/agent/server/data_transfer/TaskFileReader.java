/*
 * Checks, reads and deletes ".tsk" files in the tasks directory that carry update requests and
 * results between the agent and an external updater. An unnumbered "<baseName>.tsk" file is a
 * marker: its presence requests an update, or its text holds a GUI success flag. Numbered
 * "<baseName>-<n>.tsk" files hold task results, which are parsed as TaskResult through
 * ServerMapper, and only the highest number is read. Missing files, unreadable files and I/O
 * errors are logged and turned into null, false or a no-op rather than thrown.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.settings.Constants;

/**
 * Class to help read Update task result.
 */
public class TaskFileReader {

    private static final Logger LOG = LoggerFactory.getLogger(TaskFileReader.class);

    /**
     * Check exist task file for UPDATER with agent and KKT
     *
     * @param fileType  update task type
     * @return {@code true} if task file exist
     */
    static boolean checkTaskToUpdate(FileType fileType) {
        // Tests only that the unnumbered marker file exists; its contents are never read here.
        return Files.exists(Constants.TASKS_PATH.resolve(fileType.getBaseName() + ".tsk"));
    }

    /**
     * Delete task file for task id
     *
     * @param type  task file type
     * @param taskId task id
     */
    public static void deleteTaskFileWithId(FileType type, long taskId) {
        // For a base name "X" and taskId 17 this deletes "X-17.tsk" in the tasks directory.
        deleteFile(Constants.TASKS_PATH.resolve(type.getBaseName() + '-' + taskId + ".tsk"));
    }

    static void deleteTaskFile(FileType type) {
        deleteFile(Constants.TASKS_PATH.resolve(type.getBaseName() + ".tsk"));
    }

    private static void deleteFile(Path file) {
        try {
            // deleteIfExists returns false for an absent file, so only an actual removal is
            // logged; an absent file is not an error.
            if (Files.deleteIfExists(file)) {
                LOG.info("Delete task file '{}' successful", file);
            }
        } catch (Exception e) {
            // Every exception is swallowed with a warning, so callers cannot tell whether the file
            // is still there.
            LOG.warn("Can't delete task file '{}'", file);
        }
    }


    /**
     * Returns null when the tasks directory or a numbered result file is missing, or when reading
     * fails; otherwise it returns whatever the mapper builds from the UTF-8 text. The file is not
     * deleted here.
     */
    static TaskResult readResult(FileType fileType) {
        Path taskResultPath = getTaskFilePath(fileType);

        if (taskResultPath == null) {
            return null;
        }

        boolean exists = Files.exists(taskResultPath);
        LOG.info("Try read task result data {}, result file {}exists", taskResultPath, exists ? "" : "not ");
        if (!exists) {
            return null;
        }

        try {
            String content = new String(Files.readAllBytes(taskResultPath), Charsets.UTF_8);
            LOG.info("Read result: {}", content);
            return ServerMapper.getInstance().createAnyData(content, TaskResult.class);
        } catch (IOException e) {
            LOG.error("Read task result error", e);
        }
        return null;
    }

    /**
     * Returns a tri-state result: null if the marker is missing or unreadable, and true only if
     * the whole content equals "SUCCESS" ignoring case. Any other text, including one with a
     * trailing newline, gives false.
     */
    static Boolean readGUIResult(FileType fileType) {
        Path taskResultPath = Constants.TASKS_PATH.resolve(fileType.getBaseName() + ".tsk");

        boolean exists = Files.exists(taskResultPath);
        LOG.info("Try read task result data {}, result file {}exists", taskResultPath, exists ? "" : "not ");
        if (!exists) {
            return null;
        }

        try {
            String content = new String(Files.readAllBytes(taskResultPath), Charsets.UTF_8);
            LOG.info("Read result: {}", content);
            return StringUtils.equalsIgnoreCase("SUCCESS", content);
        } catch (IOException e) {
            LOG.error("Read task result error", e);
        }
        return null;
    }

    /**
     * Find task file in directory with task files
     *
     * @return path to last task to activate
     */
    private static Path getTaskFilePath(FileType fileType) {
        if (!Files.exists(Constants.TASKS_PATH)) {
            return null;
        }

        // The trailing dash in the prefix excludes the unnumbered marker "X.tsk" from the listing.
        String taskResultName = fileType.getBaseName() + '-';

        // The listing returns null when the path is not a readable directory, and that case is
        // handled just below.
        File[] foundFiles = Constants.TASKS_PATH.toFile().listFiles(
                (dir, name) -> name.startsWith(taskResultName));

        // Starting at 0 means only positive task numbers can win, and a name that fails to parse
        // scores 0 and is ignored.
        int taskNumber = 0;
        if (foundFiles == null) {
            return null;
        }

        // Example: "X-3.tsk", "X-12.tsk" and "X-a.tsk" score 3, 12 and 0, so "X-12.tsk" is chosen.
        for (File file : foundFiles) {
            int tmpTasknumber = getTaskNumber(file);

            if (tmpTasknumber > taskNumber) {
                taskNumber = tmpTasknumber;
            }
        }

        if (taskNumber == 0) {
            return null;
        }

        Path result = Constants.TASKS_PATH.resolve(taskResultName + taskNumber + ".tsk");

        // The file can disappear between the listing and this check.
        if (!Files.exists(result)) {
            return null;
        }

        return result;

    }

    private static int getTaskNumber(File file) {
        try {
            String fileName = file.getName();

            // The number is the text between the first '-' and the first '.'. For "X-12.tsk", i=2
            // and j=4, giving "12". A name with no '.' makes substring throw, and the method then
            // returns 0.
            int i = fileName.indexOf('-') + 1;
            int j = fileName.indexOf('.');

            return Integer.parseInt(fileName.substring(i, j));
        } catch (Exception e) {
            LOG.error("Error read task number", e);
        }
        return 0;
    }
}
