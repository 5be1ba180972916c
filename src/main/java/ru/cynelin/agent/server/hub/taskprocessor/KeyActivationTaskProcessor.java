/*
 * Handles key activation tasks from the hub by passing each task's key to the fiscal printer and
 * reporting the outcome. The printer, hub bridge and notifier are set by context listeners.
 * process checks the printer link once, then activates keys in list order, notifying per task, and
 * finally pushes fresh cash info to the hub.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

public class KeyActivationTaskProcessor implements TaskProcessor {
    private HubServerBridge hub;
    private FiscalPrinter fp;
    private AgentNotifierService notifierService;

    /**
     * The fields stay null until ApplicationContextProvider fires each listener, so process must
     * not run before those beans are available.
     */
    public KeyActivationTaskProcessor() {
        ApplicationContextProvider.addListener(FiscalPrinter.class, it -> fp = it);
        ApplicationContextProvider.addListener(HubServerBridge.class, it -> hub = it);
        ApplicationContextProvider.addListener(AgentNotifierService.class, it -> notifierService = it);
    }

    @Override
    public List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> taskResults = new ArrayList<>();

        // When the printer is offline, every task fails with the same message, no notifier call is
        // made and cash info is not sent.
        if (!fp.isConnected()) {
            tasks.forEach(t ->
                taskResults.add(TaskResult.error(t, "Ошибка активации услуги: Нет связи с принтером")));
            return taskResults;

        }

        tasks.forEach(task -> {
            TaskResult taskResult;
            try {
                // Reads the key field from the task's JSON data. Only FiscalPrinterException is
                // caught below, so any other exception here leaves process without results for the
                // remaining tasks.
                String key = task.getData().findValue("key").textValue();

                fp.keyActivation(key);

                // After activation, the descriptions of all active licenses that have non-blank
                // text are joined with newlines and appended after a colon; with none, the message
                // is just the base text.
                String description = fp.getLiteInfo().getLicenses().values().stream()
                    .filter(LicenseInfo::isActive)
                    .map(LicenseInfo::getDescription)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("\n"));

                taskResult = TaskResult.success(task, "Ключ активирован" + (StringUtils.isNotBlank(description) ? (":\n" + description) : ""));
            } catch (FiscalPrinterException e) {
                taskResult = TaskResult.error(task, "Ошибка активации услуги:\n" + e.getMessage());
            }

            taskResults.add(taskResult);
            notifierService.keyActivation(taskResult);
        });

        // Sent with true once all tasks are done, whether they succeeded or failed, so the hub
        // sees the resulting license state.
        hub.sendCashInfo(true);

        return taskResults;
    }
}
