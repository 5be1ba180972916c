/*
 * Spring component that drives updates of the agent and the KKT by launching an external updater
 * jar and collecting its results. processUpdate runs as a poll: it consumes marker task files,
 * checks that matching update files were downloaded, and starts one updater call with a type flag,
 * file paths and this process's PID. It then forwards numbered task results to ServerTrafficHolder
 * and GUI results to AgentNotifierService. The update-in-progress flag on AgentNotifierService is
 * shared state: it is set before launching and cleared when each poll ends. loadSoftware downloads
 * a patch to the fixed update path for its type.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.update.domain.update_list.PatchData;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;

@Component
public class UpdaterHelper {
    private static final Logger LOG = LoggerFactory.getLogger(UpdaterHelper.class);

    /**
     * The three -Type values are chosen by which of the agent and KKT updates are needed: software
     * only, firmware only, or both together.
     */
    private static final String UPDATE_SOFTWARE_COMMAND = "-Type=sw";
    private static final String UPDATE_FIRMWARE_COMMAND = "-Type=fw";
    private static final String UPDATE_SOFT_AND_FIRMWARE_COMMAND = "-Type=fw_sw";
    // "java -jar ComProxyUpdater.jar -Type=(sw|fw|fw_sw) -Client=filepath -Firmware=filepath -PID=agent_PID"
    private static final String UPDATER_JAR = "ComProxyUpdater.jar -PID=%s";
    /**
     * The lock is static, so it is shared by every instance. Because it uses tryLock, a second
     * concurrent download returns at once and is not queued.
     */
    private static final ReentrantLock DOWNLOAD_LOCK = new ReentrantLock();

    private final AgentNotifierService agentNotifier;
    private final String pid;

    @Autowired
    public UpdaterHelper(AgentNotifierService agentNotifier) {
        this.agentNotifier = agentNotifier;
        // The runtime name usually has the form "pid@host", for example "4321@box", which gives
        // "4321".
        this.pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        LOG.info("Agent Activation PID is {}", pid);
    }

    /**
     * Check KKT and agent update file in folder,
     * if exist, run updater process.
     */
    public void processUpdate() {
        // Returning before the try skips the finally, so a flag set by a run already in progress
        // is not cleared here.
        if (agentNotifier.isUpdateInProcess()) {
            return;
        }

        try {
            LOG.debug("Start check update file");

            // Each isNeedUpdate call deletes its marker, so a request is consumed once even if the
            // update later fails.
            boolean updateAgent = isNeedUpdate(FileType.UPDATE_AGENT, Constants.AGENT_UPDATE_PATH);
            boolean updateKKT = isNeedUpdate(FileType.UPDATE_KKT, Constants.KKT_UPDATE_PATH);

            // The three conditions are mutually exclusive, and when both updates are needed they
            // share a single updater call.
            if (!updateAgent && updateKKT) {
                LOG.debug("Update KKT");
                agentNotifier.fireUpdateInProgress();
                updateKKT(AgentSettings.getSettings().getPhysicalPortName());
            }

            if (updateAgent && !updateKKT) {
                LOG.debug("Update agent");
                agentNotifier.fireUpdateInProgress();
                updateClient();
            }

            if (updateAgent && updateKKT) {
                LOG.debug("Update KKT and Agent");
                agentNotifier.fireUpdateInProgress();
                updateKKTAndClient(AgentSettings.getSettings().getPhysicalPortName());
            }

            // Results are collected on every poll, whether or not an update was launched.
            handleTaskResult(FileType.UPD_AGENT_TASK_RESULT);
            handleTaskResult(FileType.UPD_KKT_TASK_RESULT);

            handleTaskResultForGUI(FileType.UPD_AGENT_TASK_GUI);
            handleTaskResultForGUI(FileType.UPD_KKT_TASK_GUI);

            LOG.debug("End check update file");
        } finally {
            // The flag is cleared on every exit, including exceptions, after executeUpdaterCommand
            // set it to true.
            agentNotifier.setUpdateInProgress(false);
        }
    }

    /**
     * @param fileType   update type
     * @param updatePath - path to update file
     * @return {@code true} if task file and update file exist, else false
     */
    private boolean isNeedUpdate(FileType fileType, Path updatePath) {
        if (!TaskFileReader.checkTaskToUpdate(fileType)) {
            return false;
        }

        // The marker is removed before the update file is checked, so a missing data file also
        // ends the request.
        TaskFileReader.deleteTaskFile(fileType);

        if (Files.exists(updatePath)) {
            LOG.debug("Update task and data file found");
            return true;
        }

        LOG.debug("Update task found, data file not exist, deleteTask task file");
        TaskFileCreator.deleteAllTaskDataFiles(fileType);
        LOG.debug("Update Agent not started");
        return false;
    }

    /**
     * Returns without downloading if another download holds the lock. Only the first patch's file
     * URL is fetched, and the target is the fixed agent or KKT update path.
     */
    public void loadSoftware(FileType type, PatchResponseData requestUpdateResponse) throws IOException {
        if (!DOWNLOAD_LOCK.tryLock()) {
            return;
        }

        try {
            Path path;
            if (type == FileType.UPDATE_AGENT) {
                path = Constants.AGENT_UPDATE_PATH;
            } else {
                path = Constants.KKT_UPDATE_PATH;
            }
            PatchData patchData = requestUpdateResponse.getPatches().get(0);

            LOG.debug("Try load {} Firmware v.{}", type, path);

            if (!Files.exists(Constants.DOWNLOADS_PATH)) {
                Files.createDirectories(Constants.DOWNLOADS_PATH);
            }

            load(patchData.getFile().getUrl(), path);

            LOG.debug("Firmware {} loaded successful in {}", type, path);
        } finally {
            DOWNLOAD_LOCK.unlock();
        }
    }

    /**
     * FileOutputStream truncates any existing file, and transferFrom copies from position 0,
     * requesting up to Long.MAX_VALUE bytes. Both streams are closed by try-with-resources.
     */
    private void load(String url, Path path) throws IOException {
        try (ReadableByteChannel rbc = Channels.newChannel(new URL(url).openStream());
             FileOutputStream fos = new FileOutputStream(path.toFile())) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    // start updater with "-Type=fw -Firmware=filepath -Port=port"
    private void updateKKT(String comPortName) {
        LOG.debug("--- START UPDATE KKT ---");
        executeUpdaterCommand(UPDATE_FIRMWARE_COMMAND + " -Firmware=" + Constants.KKT_UPDATE_PATH + " "
                + "-Port=" + comPortName);
        LOG.debug("--- END UPDATE KKT ---");
    }

    private void updateClient() {
        LOG.debug("--- START UPDATE AGENT ---");
        executeUpdaterCommand(UPDATE_SOFTWARE_COMMAND + " -Client=" + Constants.AGENT_UPDATE_PATH.toAbsolutePath());
        LOG.debug("--- END UPDATE AGENT ---");
    }

    private void updateKKTAndClient(String comPortName) {
        LOG.debug("--- START UPDATE KKT and AGENT ---");
        executeUpdaterCommand(UPDATE_SOFT_AND_FIRMWARE_COMMAND
                + " -Client=" + Constants.AGENT_UPDATE_PATH.toAbsolutePath()
                + " -Firmware=" + Constants.KKT_UPDATE_PATH.toAbsolutePath() + " -Port=" + comPortName);
        LOG.debug("--- END UPDATE KKT and AGENT ---");
    }

    private void executeUpdaterCommand(String command) {
        agentNotifier.setUpdateInProgress(true);
        // Builds one command line, for example "<java> -jar <cwd>/<updater jar> -PID=4321 -Type=fw
        // -Firmware=<path> -Port=COM3".
        String updateCall = Constants.JAVA_PATH.toAbsolutePath() + " -jar " + Constants.CURRENT_DIR.toAbsolutePath()
                + File.separatorChar + String.format(UPDATER_JAR, pid) + ' ' + command;

        try {
            LOG.debug("Proc started : {}", updateCall);

            // A launch failure is only logged, so processUpdate carries on to result handling.
            CommandLineUtils.execCommand(updateCall);
        } catch (Exception e) {
            LOG.error("Error execute command {}", updateCall, e);
        }
    }

    /**
     * The GUI marker is deleted only after a non-null result has been passed to the notifier, so a
     * missing or unreadable file is left in place.
     */
    private void handleTaskResultForGUI(FileType fileType) {
        Boolean taskResult = TaskFileReader.readGUIResult(fileType);
        if (taskResult != null) {
            agentNotifier.fireUpdateResult(taskResult);
            TaskFileReader.deleteTaskFile(fileType);
        }
    }

    /**
     * Nothing here deletes the numbered result file, so it is re-read and queued again on each
     * poll until it is removed.
     */
    private void handleTaskResult(FileType fileType) {
        TaskResult taskResult = TaskFileReader.readResult(fileType);
        if (taskResult != null) {
            ServerTrafficHolder.getInstance().addResult(taskResult);
            LOG.info("Put task - {} - {} to queue", fileType, taskResult.getTaskId());
        }
    }
}
