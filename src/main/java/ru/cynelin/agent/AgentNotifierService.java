/*
 * Fans agent events out to every injected AgentListener, turning each event into a fixed
 * user-facing message and a tray message type. A caller such as AgentService's periodic printer
 * check calls a fire method, and each listener is invoked in list order on the caller's thread.
 * The service also holds the update-in-progress flag that AgentService reads before touching the
 * printer.
 */
package ru.cynelin.agent;

import static java.awt.TrayIcon.MessageType.ERROR;
import static java.awt.TrayIcon.MessageType.INFO;
import static java.awt.TrayIcon.MessageType.WARNING;
import static java.lang.String.format;
import static org.slf4j.LoggerFactory.getLogger;
import static ru.cynelin.agent.server.hub.task.TaskResultType.SUCCESS;

import java.awt.TrayIcon;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.server.hub.task.TaskResult;

@Service
public class AgentNotifierService
{
    private static final Logger LOG = getLogger(AgentNotifierService.class);
    /**
     * Written by setUpdateInProgress and read by AgentService's scheduled check on an executor
     * thread; volatile makes a change visible to that thread on its next run, where a true value
     * stops the printer.
     */
    private volatile boolean updateInProcess;
    /**
     * Spring fills this with every AgentListener bean; an exception thrown by one listener ends
     * the forEach, so later listeners miss that event.
     */
    private final List<AgentListener> agentListeners;

    @Autowired
    public AgentNotifierService(List<AgentListener> agentListeners)
    {
        this.agentListeners = agentListeners;
    }

    public void fireKktRegistered(String newOwner)
    {
        // newOwner goes on the line after the fixed text; AgentService passes the owner name it
        // got from the hub.
        agentListeners.forEach(a -> a.changeKktRegister(format("ККТ подключена к Кабинету Дримкас\n%s", newOwner), true));
    }

    public void fireKktUnregistered()
    {
        agentListeners.forEach(a -> a.changeKktRegister("ККТ отключена от Кабинета Дримкас", false));
    }

    public void fireConnectToKktError(String message)
    {
        agentListeners.forEach(a -> a.connectToKktError(message));
    }

    /**
     * This is package-private, so only classes in ru.cynelin.agent, such as AgentService, can
     * fire it.
     */
    void fireKktConnected(Boolean kktRegistered)
    {
        agentListeners.forEach(a -> a.kktConnected("ККТ подключена", kktRegistered));
    }

    public void fireKabinetError(String message)
    {
        agentListeners.forEach(a -> a.kabinetConnectionChanged(message, false));
    }

    public void fireKabinetOk()
    {
        agentListeners.forEach(a -> a.kabinetConnectionChanged("Связь с Кабинетом Дримкас установлена", true));
    }

    public void fireUpdateServerError()
    {
        agentListeners.forEach(a -> a.updateConnectionChanged("Ошибка работы с сервером обновлений", false, ERROR));
    }

    public void fireUpdateServerOk()
    {
        agentListeners.forEach(a -> a.updateConnectionChanged("Связь с сервером обновлений установлена", true, INFO));
    }

    public void fireUpdateInProgress()
    {
        // updatesExists is passed as null here, so listeners must accept a missing flag.
        agentListeners.forEach(a -> a.updateStatusChanged("Установка обновления.\nНе выключайте устройство, Агент может быть перезапущен", null, WARNING));
    }

    public void fireUpdateReady(boolean updatesExists)
    {
        agentListeners.forEach(a -> a.updateStatusChanged("Доступна новая версия\nДля установки зайдите в Кабинет Дримкас", updatesExists, INFO));
    }

    public void setUpdateInProgress(boolean value)
    {
        LOG.debug("Update in progress is {}", value);
        updateInProcess = value;
    }

    public boolean isUpdateInProcess()
    {
        return updateInProcess;
    }

    public void fireNeedUpdate()
    {
        agentListeners.forEach(a -> a.kabinetStatusChanged("Для работы с Кабинетом Дримкас необходимо обновить Агента", ERROR));
    }

    public void keyActivation(TaskResult taskResult)
    {
        // Only a SUCCESS result is shown as INFO; any other result is shown as ERROR.
        agentListeners.forEach(a -> a.showNotify(taskResult.getMessage(), (taskResult.getResult() == SUCCESS) ? INFO : ERROR));
    }

    public void fireNetworkChange(boolean online)
    {
        // The message and the WARNING type are the same whether online is true or false, so
        // listeners decide from the flag whether to show it.
        agentListeners.forEach(a -> a.networkStatusChanged("Нет доступа к Интернету. Проверьте подключение", online, WARNING));
    }

    public void fireRegistrationInfo(String message, TrayIcon.MessageType messageType)
    {
        agentListeners.forEach(a -> a.showNotify(message, messageType));
    }

    public void fireUpdateResult(boolean result)
    {
        // The type and the text both follow result: true gives INFO with the success text, and
        // false gives ERROR with the failure text.
        TrayIcon.MessageType type = result ? INFO : ERROR;
        String message = result ? "Обновление успешно установлено" : "Ошибка установки обновления";
        for (AgentListener listener : agentListeners)
        {
            listener.showNotify(message, type);
        }
    }


    public void fireFNNotify(String message, TrayIcon.MessageType messageType)
    {
        agentListeners.forEach(a -> a.showFNNotify(message, messageType));
    }

    /**
     * Package-private like fireKktConnected; AgentService calls it once for each license that has
     * expired or expires within ten days.
     */
    void fireLicenseNotify(LicenseInfo licenseInfo, String message, TrayIcon.MessageType messageType)
    {
        agentListeners.forEach(a -> a.licenseNotify(licenseInfo, message, messageType));
    }
}
