/*
 * Handles hub tasks that ask to update either the agent or the fiscal printer firmware (KKT). For
 * each task it asks the update server for patches newer than the current version of that device,
 * downloads them through the updater helper and writes task files for the pending update. Each
 * task yields at most one result: a warning when there are no patches or the type is unknown, an
 * error on failure, and nothing on success. The update itself is started once, after all tasks,
 * and only if at least one task wrote its files.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.data_transfer.FileType;
import ru.cynelin.agent.server.data_transfer.TaskFileCreator;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.UpdateTaskData;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.semver.Version;

public class UpdateSoftwareTaskProcessor implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(UpdateSoftwareTaskProcessor.class);

    private FiscalPrinter fp;
    private UpdateServerBridge update;
    private UpdaterHelper updaterHelper;

    /**
     * Registers callbacks that assign the three collaborators when the application context
     * supplies them. process and getPatches use them without null checks, so all three must arrive
     * before the first batch.
     */
    public UpdateSoftwareTaskProcessor() {
        ApplicationContextProvider.addListener(FiscalPrinter.class, (it) -> fp = it);
        ApplicationContextProvider.addListener(UpdateServerBridge.class, (it) -> update = it);
        ApplicationContextProvider.addListener(UpdaterHelper.class, (it) -> updaterHelper = it);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {

        List<TaskResult> result = new ArrayList<>();

        // A mutable holder is needed because the lambda below cannot assign a local variable. It
        // is set only after a task has written its files without error.
        AtomicBoolean needUpdate = new AtomicBoolean();
        // Read once and shared by every task in the batch, so all tasks use the same UUID and
        // firmware snapshot.
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();

        tasks.forEach((task) -> {
            try {
                // Any failure from here on, such as mapping the payload or contacting the update
                // server, reaches the outer catch. It becomes an error result for this task only,
                // and the loop goes on with the next task.
                UpdateTaskData data = ServerMapper.getInstance().createAnyData(task.getData(), UpdateTaskData.class);

                log.debug("Take task update_software from HUB task");

                switch (data.getType()) {
                    case AGENT:
                        PatchResponseData agentPatches = getPatches(UpdateProduct.AGENT, AgentServiceVersion.VERSION,
                                liteInfo.getUuid());

                        // With no patches, nothing is downloaded and needUpdate is left unchanged
                        // by this task.
                        if (agentPatches.getPatches().isEmpty()) {
                            String message = "No updates for Agent with version " +
                                    AgentServiceVersion.VERSION;
                            log.warn(message);
                            result.add(TaskResult.warning(task, message));
                            break;
                        }

                        // Patches are downloaded before any task file is written, so a failed
                        // download throws to the outer catch and leaves no task files for this
                        // task.
                        updaterHelper.loadSoftware(FileType.UPDATE_AGENT, agentPatches);

                        log.debug("Start make task files for update agent from HUB task");

                        // An IOException here ends the task with an error, without setting
                        // needUpdate.
                        try {
                            TaskFileCreator.create(FileType.UPD_AGENT_TASK_DATA, task);
                            TaskFileCreator.create(FileType.UPDATE_AGENT);
                        } catch (IOException e) {
                            log.error("Error createTaskResultFile task data for {} {}", task.getTaskId(),
                                    e.getMessage());
                            result.add(TaskResult.error(task, e));
                            break;
                        }

                        log.debug("Make task files for update agent from HUB task {} - successful",
                                task.getTaskId());

                        // A successful task adds no entry to result.
                        needUpdate.set(true);
                        break;
                    case KKT:
                        // The update product comes from the firmware type, and the version
                        // compared is the firmware's, not the agent's.
                        FiscalPrinterFirmware firmware = liteInfo.getFirmware();

                        PatchResponseData kktPatches = getPatches(firmware.getType().getUpdateProduct(),
                                firmware.getVersion(), liteInfo.getUuid());

                        if (kktPatches.getPatches().isEmpty()) {
                            String message = "No updates for KKT with version " + firmware.getVersion();
                            log.warn(message);
                            result.add(TaskResult.warning(task, message));
                            break;
                        }

                        updaterHelper.loadSoftware(FileType.UPDATE_KKT, kktPatches);

                        log.debug("Start make task files for update KKT from HUB task");

                        // As in the agent branch, an IOException yields an error result and leaves
                        // needUpdate untouched.
                        try {
                            TaskFileCreator.create(FileType.UPD_KKT_TASK_DATA, task);
                            TaskFileCreator.create(FileType.UPDATE_KKT);
                        } catch (IOException e) {
                            log.error("Error createTaskResultFile task data for {} {}", task.getTaskId(),
                                    e.getMessage());
                            result.add(TaskResult.error(task, e));
                            break;
                        }

                        log.debug("Make task files for update KKT from HUB task {} - successful",
                                task.getTaskId());

                        needUpdate.set(true);
                        break;
                    // Reached for any type other than AGENT and KKT, and reported as a warning
                    // rather than an error.
                    default:
                        result.add(TaskResult.warning(task, "Unknown type " + data.getType()));
                }
            } catch (Exception e) {
                result.add(TaskResult.error(task, e));
            }
        });

        // Runs at most once per batch: one successful AGENT task and one successful KKT task still
        // lead to a single processUpdate call, made after both sets of files exist.
        if (needUpdate.get()) {
            updaterHelper.processUpdate();
        }

        return result;
    }

    /**
     * Delegates to the update server bridge; any exception it throws reaches the per-task catch in
     * process.
     */
    private PatchResponseData getPatches(UpdateProduct product, Version version, UUID uuid) {
        return update.requestUpdatesList(product, version, uuid);
    }
}
