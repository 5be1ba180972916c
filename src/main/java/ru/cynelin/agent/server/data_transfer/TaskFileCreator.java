/*
 * Writes ".tsk" marker files in Constants.TASKS_PATH, named from a FileType base name plus an
 * optional task id. A file made for a task holds a JSON TaskResult carrying only that id.
 * deleteAllTaskDataFiles later scans the directory, queues a SUCCESS result on ServerTrafficHolder
 * for each matching task-data file, and deletes those files along with the dashed files of the
 * given type.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.settings.Constants;

public class TaskFileCreator {

    private static final Logger LOG = LoggerFactory.getLogger(TaskFileCreator.class);

    public static void create(FileType type) throws IOException {
        // Without a task the file is just "<baseName>.tsk" with empty content.
        create(type, null);
    }

    public static void create(FileType type, Task task) throws IOException {
        LOG.info("Start create task file");

        try {
            if (!Files.exists(Constants.TASKS_PATH)) {
                Files.createDirectories(Constants.TASKS_PATH);
            }

            String filename = type.getBaseName();

            if (task != null) {
                // Example: UPD_AGENT_TASK_DATA with task id 42 gives "upd_agent_task_data-42.tsk".
                filename = filename + "-" + task.getTaskId();
            }
            filename = filename + ".tsk";

            LOG.debug("Filename is {}", filename);
            String taskString = "";

            if (task != null) {
                taskString = ServerMapper.getInstance().getMapper().writeValueAsString(new TaskResult(task.getTaskId(), null, ""));
            }

            // Files.write with no options replaces an existing file of the same name.
            Files.write(Constants.TASKS_PATH.resolve(filename), taskString.getBytes(Charsets.UTF_8));

            LOG.debug("End create task result data");
        } catch (IOException e) {
            String error = "Error create file " + e.getMessage();
            LOG.error(error);
            throw new IOException(error);
        }
    }

    public static void deleteAllTaskDataFiles(FileType fileType) {
        LOG.debug("Delete all task data files for {}", fileType);

        try {
            File[] arrFiles = Constants.TASKS_PATH.toFile().listFiles();
            if (arrFiles == null) {
                return;
            }
            // The dash limits matches to names with a suffix, e.g. "update_agent-7.tsk" but not
            // "update_agent.tsk".
            String filename = fileType.getBaseName() + '-';
            // Every type other than UPDATE_AGENT maps to the KKT task-data files.
            FileType taskDataType = fileType == FileType.UPDATE_AGENT ? FileType.UPD_AGENT_TASK_DATA : FileType.UPD_KKT_TASK_DATA;

            for (File f : arrFiles) {
                // Task-data files are tested first so their results are queued before the file is
                // removed.
                if (f.getName().contains(taskDataType.getBaseName())) {
                    TaskResult taskResult = readData(f);
                    // An empty or unparsable file yields null and is deleted without queuing a
                    // result.
                    if (taskResult != null) {
                        // Each task found this way is reported as successful, whatever its stored
                        // result was.
                        taskResult.setResult(TaskResultType.SUCCESS);
                        ServerTrafficHolder.getInstance().addResult(taskResult);
                        LOG.info("Put task {} to queue", taskResult.getTaskId());
                    }

                    deleteFile(f);
                } else if (f.getName().contains(filename)) {
                    deleteFile(f);
                }
            }
        } catch (Exception e) {
            LOG.error("Error deleteAllTaskDataFiles {}", e.getMessage());
        }
    }

    private static void deleteFile(File f) {
        // File.delete reports failure through its return value rather than by throwing, so a
        // failed delete is only logged.
        if (f.delete()) {
            LOG.debug("File is {} deleted", f.getName());
        } else {
            LOG.debug("Cannot {} deleteTask", f.getName());
        }
    }

    private static TaskResult readData(File taskFile) {
        LOG.info("Start read task data");

        // A null or missing file yields null, which the caller skips.
        if (taskFile == null || !taskFile.exists()) {
            LOG.info("Task don't have task file");
            return null;
        }

        try {
            String content = new String(Files.readAllBytes(taskFile.toPath()), Charsets.UTF_8);
            LOG.info("Read task data: {}", content);
            TaskResult taskResult = ServerMapper.getInstance().createAnyData(content, TaskResult.class);
            LOG.info("End read task data {}", taskResult);
            return taskResult;
        } catch (Exception e) {
            LOG.error("Error on read task data '{}'", taskFile, e);
            return null;
        }
    }
}
