/*
 * Declares the operations the agent uses toward the hub: registering and unregistering, polling
 * with earlier task results, ordering, and sending cash info, counters and documents, plus the
 * active and need-update flags and the poll intervals.
 */
package ru.cynelin.agent.server.hub;

import java.time.Duration;
import java.util.List;

import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

public interface HubServerBridge {

    String register(String pin) throws HubServerException;

    void unregister() throws HubServerException;

    @Deprecated
    KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException;

    List<Task> poll(List<TaskResult> taskResults) throws HubServerException;

    boolean makeOrder(String phone, String promo);

    void sendCashInfo();

    /**
     * In HubServerBridgeImpl the flag makes the send happen even when the data has not changed
     * since the last successful send.
     */
    void sendCashInfo(boolean forced);

    void sendCounters();

    boolean isActive();

    boolean needUpdate();

    void sendAll();

    Duration getOfflineInterval();

    Duration getOnlineInterval();

    String askWhoAmI();

    void setActive(boolean active);

    void sendDocument(DocumentType type, DocumentEntity entity);

}
