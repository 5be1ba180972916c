/*
 * Starts two repeating jobs when the bean is created: a hub poll every pollInterval seconds and a
 * cash info send every cashInfoInterval seconds, both read from settings in the constructor. A
 * poll sends the pending task results, deletes their task files and runs any tasks that come back,
 * whose results go out on an immediate repeat poll. The loop stops on an empty reply, an error or
 * an update in progress.
 */
package ru.cynelin.agent.server.hub;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentExecutor;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.server.data_transfer.FileType;
import ru.cynelin.agent.server.data_transfer.ServerTrafficHolder;
import ru.cynelin.agent.server.data_transfer.TaskFileReader;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.taskprocessor.TaskProcessorFactory;
import ru.cynelin.agent.settings.AgentSettings;

@Component
public class PollThread {
    private static final Logger LOG = LoggerFactory.getLogger(PollThread.class);
    private final AgentNotifierService agentNotifier;
    private final HubServerBridge hub;
    private final int pollInterval;
    private final int cashInfoInterval;
    /**
     * Results waiting to go out with the next poll; replaced by the output of processTasks after
     * each batch of tasks.
     */
    private List<TaskResult> taskResults = new LinkedList<>();


    @Autowired
    public PollThread(AgentNotifierService agentNotifier, HubServerBridge hub) {
        this.agentNotifier = agentNotifier;
        this.hub = hub;
        this.pollInterval = AgentSettings.getSettings().getPollInterval();
        this.cashInfoInterval = AgentSettings.getSettings().getCashInfoInterval();
    }

    @PostConstruct
    private void start() {
        // Both jobs run first without delay.
        AgentExecutor.getExecutor().scheduleAtFixedRate(this::execute, 0, pollInterval, TimeUnit.SECONDS);
        AgentExecutor.getExecutor().scheduleAtFixedRate(this::sendCashInfo, 0, cashInfoInterval, TimeUnit.SECONDS);
    }

    private void sendCashInfo() {
        // Skipped while an update runs; hub.sendCashInfo also checks isActive itself.
        if (agentNotifier.isUpdateInProcess()) {
            return;
        }
        hub.sendCashInfo();
    }

    private void execute() {
        if (hub.isActive()) {
            LOG.debug("Make Poll HUB");
            doJob();
        }
    }

    private void doJob() {
        try {
            boolean repeat;
            do {
                repeat = doJobInner();
            } while (repeat);

            // Turned into an exception only so that it is logged by the catch below; catching
            // everything keeps errors inside the scheduled task.
            if (hub.needUpdate()) {
                throw new HubServerException(HubResponseResult.NEED_UPDATE);
            }

        } catch (Exception e) {
            LOG.error("Error on Kabinet Poll", e);
        }
    }

    /**
     * @return true if request to server should be repeated, otherwise false
     */
    private boolean doJobInner() throws HubServerException {
        // Queued results are added to any still kept from a failed earlier poll.
        while (ServerTrafficHolder.getInstance().getResultQueueSize() > 0) {
            taskResults.add(ServerTrafficHolder.getInstance().getResult());
        }
        List<Task> tasks = hub.poll(taskResults);
        // Files are deleted and the list cleared only after poll returns, so if poll throws the
        // results stay for the next cycle.
        deleteTaskResults();
        taskResults.clear();

        if (agentNotifier.isUpdateInProcess()) {
            LOG.debug("Update in progress, tasks can't be processed");
            // Tasks already received in this reply are dropped without being run.
            return false;
        }

        if (tasks != null && !tasks.isEmpty()) {
            // Returning true makes doJob poll again at once to send these results.
            taskResults = TaskProcessorFactory.processTasks(tasks);
            return true;
        }

        return false;
    }

    private void deleteTaskResults() {
        for (TaskResult result : taskResults) {
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_DATA, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_AGENT_TASK_RESULT, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_AGENT_TASK_DATA, result.getTaskId());
        }
    }

}
