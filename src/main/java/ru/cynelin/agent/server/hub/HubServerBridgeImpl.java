/*
 * Connects the fiscal printer to the hub: it registers and unregisters the device, polls for
 * tasks, and uploads cash info, shift counters and documents. Every request goes through
 * HubServerHelper, whose disconnect and need-update callbacks lead back into onDisconnect and
 * onNeedUpdate. The volatile active flag gates the background uploads. onConnect and a switch of
 * setActive to true both call sendAll, which queues cash info and counters and starts the document
 * schedule. Documents that fail to send are saved by DocumentsFileProcessor and retried one at a
 * time until one fails or none remain.
 */
package ru.cynelin.agent.server.hub;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.LiteShiftCounters;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.data_transfer.DocumentsFileProcessor;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.cash_info.Activation;
import ru.cynelin.agent.server.hub.domain.cash_info.AgentVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequest;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequestData;
import ru.cynelin.agent.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.License;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.domain.counters.CountersRequest;
import ru.cynelin.agent.server.hub.domain.counters.ShiftStatus;
import ru.cynelin.agent.server.hub.domain.documents.DocumentResponse;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequest;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;
import ru.cynelin.agent.server.hub.domain.handshake.HandshakeRequest;
import ru.cynelin.agent.server.hub.domain.kkt_register.KktRegisterInfoRequest;
import ru.cynelin.agent.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.agent.server.hub.domain.order.MakeOrderRequest;
import ru.cynelin.agent.server.hub.domain.order.MakeOrderResponse;
import ru.cynelin.agent.server.hub.domain.poll.PollRequest;
import ru.cynelin.agent.server.hub.domain.poll.PollResponseData;
import ru.cynelin.agent.server.hub.domain.register.RegisterRequest;
import ru.cynelin.agent.server.hub.domain.register.RegisterResponse;
import ru.cynelin.agent.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIRequest;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIResponseData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.thread.ExecutorUtils;

@Service
public class HubServerBridgeImpl implements HubServerBridge {

    private static final Logger log = LoggerFactory.getLogger(HubServerBridgeImpl.class);

    private final AgentNotifierService agentNotifier;
    private final FiscalPrinter fp;
    private final HubServerHelper hubHelper;
    /**
     * Each kind of upload has its own executor, so counters, documents and cash info queue apart
     * from each other; how each queue treats extra tasks is decided by ExecutorUtils.
     */
    private final ExecutorService countersExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Counters executor");
    private final ExecutorService documentsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Documents executor");
    private final ExecutorService cashInfoExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Cash info executor");
    /**
     * Used only by onDisconnect through tryLock, so a disconnect that arrives while another is
     * running is skipped rather than waiting.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Created lazily by sendDocuments and shut down by onDisconnect; the next sendDocuments after
     * a shutdown builds a new one.
     */
    private ScheduledExecutorService scheduledDocuments;
    /**
     * The last cash info sent successfully, compared with equals to skip unchanged reports; reset
     * to null on connect and disconnect so that the next report always goes out.
     */
    private volatile CashInfoRequestData lastCashInfoData;
    /**
     * needUpdate is only ever set to true, in onNeedUpdate; active is read by the background tasks
     * without the lock.
     */
    private volatile boolean needUpdate, active;

    @Autowired
    public HubServerBridgeImpl(AgentNotifierService agentNotifier, FiscalPrinter fp) {
        this.agentNotifier = agentNotifier;
        this.fp = fp;
        // The helper receives callbacks into this bridge; when it calls them is decided inside
        // HubServerHelper.
        this.hubHelper = new HubServerHelper(this::onDisconnect, this::onNeedUpdate);
    }

    /**
     * Returns the owner from the register response after the handshake has been sent and onConnect
     * has run.
     */
    @Override
    public String register(String pin) throws HubServerException {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo(true);

        // An already registered device gives an exception carrying result OK, not a failure
        // result, and no request is made.
        if (fp.isKktRegistered()) {
            throw new HubServerException(HubResponseResult.OK, "ККТ уже подключена к Кабинету Дримкас");
        }

        RegisterResponse resp = hubHelper.requestWrapper(
                new RegisterRequest(liteInfo.getUuid(), liteInfo.getModelName(), liteInfo.getReadableModel(), pin)
        );

        // The handshake is sent only after a successful registration result; any other result
        // fails the registration.
        if (resp.getResult().isSuccessful()) {
            // Send handshake request
            hubHelper.requestWrapper(new HandshakeRequest(liteInfo.getUuid()));
        } else {
            throw new HubServerException(resp.getResult());
        }

        // The handshake response is not inspected; the owner always comes from the register
        // response.
        String newOwner = resp.getData().getOwner();
        onConnect(newOwner);

        return newOwner;
    }

    /**
     * Order matters: active is set before sendAll so its isActive checks pass, and
     * lastCashInfoData is cleared so that cash info is sent even if it equals the report made
     * before the last disconnect.
     */
    private synchronized void onConnect(String newOwner) {
        active = true;
        lastCashInfoData = null;
        fp.setKktRegistered(true);
        agentNotifier.fireKktRegistered(newOwner);
        AgentSettings.getSettings().setOwner(newOwner);
        sendAll();
    }

    @Override
    public void unregister() throws HubServerException {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo(true);

        if (!fp.isKktRegistered()) {
            throw new HubServerException(HubResponseResult.OK, "ККТ уже отключена от Кабинета Дримкас");
        }

        hubHelper.requestWrapper(new UnregisterRequest(liteInfo.getUuid()));
        onDisconnect();
    }

    /**
     * Reached both from unregister and from the helper's callback. The unregistered event fires
     * only if the bridge was active, so repeated disconnects notify once. Stopping the schedule
     * and deleting all saved documents means unsent documents are dropped, not kept for a later
     * connection.
     */
    private void onDisconnect() {
        if (lock.tryLock()) {
            try {
                fp.setKktRegistered(false);
                AgentSettings.getSettings().setOwner(null);
                if (active) {
                    agentNotifier.fireKktUnregistered();
                }
                active = false;
                lastCashInfoData = null;
                if (scheduledDocuments != null && !scheduledDocuments.isShutdown()) {
                    scheduledDocuments.shutdown();
                }
                DocumentsFileProcessor.deleteAllDocuments();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * PollThread reads this flag after each poll cycle.
     */
    private void onNeedUpdate() {
        needUpdate = true;
        agentNotifier.fireNeedUpdate();
    }

    @Override
    public KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException {
        return hubHelper.requestWrapper(new KktRegisterInfoRequest(fp.getUuid())).getData();
    }

    @Override
    public List<Task> poll(List<TaskResult> taskResults) throws HubServerException {
        try {
            // Null response data gives an empty task list. Any HubServerException is reported to
            // the notifier and then rethrown, which ends PollThread's repeat loop.
            PollResponseData response = hubHelper.requestWrapper(new PollRequest(fp.getUuid(), taskResults)).getData();
            agentNotifier.fireKabinetOk();
            return response != null ? response.getTasks() : Collections.emptyList();
        } catch (HubServerException ex) {
            agentNotifier.fireKabinetError(ex.getMessage());
            throw ex;
        }
    }

    @Override
    public boolean makeOrder(String phone, String promoCode) {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();

        MakeOrderResponse response = hubHelper.requestWrapper(
                new MakeOrderRequest(liteInfo.getUuid(), liteInfo.getModelName(), phone, promoCode)
        );
        // True only for a non-null response whose result is exactly OK; this check uses equality,
        // not isSuccessful.
        return response != null && response.getResult() == HubResponseResult.OK;
    }

    @Override
    public String askWhoAmI() {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
        WhoAmIResponseData responseData = hubHelper.requestWrapper(
                new WhoAmIRequest(liteInfo.getUuid(), liteInfo.getModelName(), liteInfo.getReadableModel())
        ).getData();
        return responseData.getOwner();
    }

    @Override
    public void sendCashInfo() {
        sendCashInfo(false);
    }

    /**
     * Returns at once while inactive; otherwise reading the printer and sending happen later on
     * cashInfoExecutor, not on the caller's thread.
     */
    @Override
    public void sendCashInfo(boolean alwaysSend) {
        if (!isActive()) {
            return;
        }

        cashInfoExecutor.submit(() -> {
            try {
                CashInfoRequestData data = requestCashInfoFromFR();
                // lastCashInfoData is updated only after requestWrapper returns, so a failed send
                // is not remembered and the same data is tried again on the next call.
                if (alwaysSend || !data.equals(lastCashInfoData)) {
                    hubHelper.requestWrapper(new CashInfoRequest(fp.getLiteInfo().getUuid(), data));
                    lastCashInfoData = data;
                }
                // Reported as OK even when nothing was sent because the data was unchanged.
                agentNotifier.fireKabinetOk();
            } catch (Exception e) {
                log.error("Cash info sending error", e);
                agentNotifier.fireKabinetError(e.getMessage());
            }
        });
    }

    private CashInfoRequestData requestCashInfoFromFR() {
        log.debug("CashInfoReport requestCashInfoFromFR");
        FiscalPrinterInfo info = fp.getInfo();

        // The expiration date becomes a date-time at midnight of that day, and the printer's local
        // time is tagged with the system default time zone.
        CashInfoRequestData data = new CashInfoRequestData()
                .setKktExpireDate(info.getExpirationDate() == null ? null : LocalDateTime.of(info.getExpirationDate(), LocalTime.MIDNIGHT))
                .setLocalTime(ZonedDateTime.of(info.getLocalTime(), ZoneId.systemDefault()));

        if (info.getShopInfo() != null) {
            data.setShopInfo(new ShopInfo()
                    .setAddress(info.getShopInfo().getAddress())
                    .setInn(info.getShopInfo().getInn())
                    .setLegalName(info.getShopInfo().getLegalName())
                    .setRealAddress(info.getShopInfo().getRealAddress()));
        }

        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
        // The KKT block is filled only when the printer reports KKT info; its license list keeps
        // only activated licenses, each as a code and expire date.
        if (info.getKktInfo() != null) {
            data.setKktInfo(
                    new KKTInfo()
                            .setFnRegistered(info.isFNRegistered())
                            .setKktRegistered(info.isFiscalMode())
                            .setKktFactoryNumber(liteInfo.getFactoryNumber())
                            .setKktRegistryName(liteInfo.getRegistryName())
                            .setFnNumber(info.getKktInfo().getFnNumber())
                            .setFnRegistryName(info.getKktInfo().getFnRegistryName())
                            .setFfdVersion(info.getFfdVersion().getVersion())
                            .setLicense(
                                    new License(
                                            liteInfo.getLicenses().values().stream()
                                                    .filter(LicenseInfo::isActivated)
                                                    .map(e -> new Activation(e.getCode(), e.getExpireDate()))
                                                    .collect(Collectors.toList())
                                    )
                            )
            );
        }

        // Registration details are added only for FN devices that are in fiscal mode and have
        // registration info; the autonomic flag, work mode and agents are all derived from the
        // same work-mode set.
        if (liteInfo.useFN()) {
            data.setIsFN(true);

            if (info.isFiscalMode() && info.getKktRegistrationInfo() != null) {
                Set<WorkMode> workMode = info.getKktRegistrationInfo().getWorkMode();

                data.setKktRegistrationInfo(
                        new KKTRegistrationInfo()
                                .setRegistryNumber(info.getKktRegistrationInfo().getRegistryNumber())
                                .setAutonomic(workMode.contains(WorkMode.AUTONOMIC))
                                .setOfdProvider(info.getKktRegistrationInfo().getOfdProvider())
                                .setTaxModes(info.getKktRegistrationInfo().getTaxModes())
                                .setWorkMode(HubWorkMode.fromWorkModes(workMode))
                                .setAgents(HubAgent.fromWorkModes(workMode))
                );
            }
        }

        // Two versions are always added: the agent's own and the printer firmware version with its
        // type name.
        data.addVersion(new AgentVersion());
        data.addVersion(new KKTVersion(liteInfo.getFirmware().getVersion(), liteInfo.getFirmware().getType().name()));

        return data;

    }

    @Override
    public void sendCounters() {
        if (!isActive()) {
            return;
        }

        sendCountersInner();
    }

    private void sendCountersInner() {
        countersExecutor.submit(() -> {
            try {
                LiteShiftCounters counters = fp.getLiteShiftCounters();
                // Totals are net of returns: cash purchases of 1000 with cash returns of 200 are
                // sent as 800, and the cashless total is built the same way.
                hubHelper.requestWrapper(new CountersRequest(
                        fp.getLiteInfo().getUuid(),
                        counters.getSumCashPurchase() - counters.getSumCashReturn(),
                        counters.getSumCashlessPurchase() - counters.getSumCashlessReturn(),
                        counters.getSumCashEnd(),
                        counters.getUnsentOfdDocumentsCount(),
                        ShiftStatus.ofBoolean(counters.isShiftOpen())
                ));
            } catch (FiscalPrinterException e) {
                // Unlike cash info, counter failures are only logged and not reported to the
                // notifier.
                log.error("Unable to get counters to send", e);
            } catch (HubServerException e) {
                log.error("Unable to send counters {}", e.getResult(), e);
            }
        });
    }

    /**
     * A schedule is made only if none is running, so repeated calls add no extra schedules; it
     * first fires five minutes after creation, and an attempt is also made immediately.
     */
    private void sendDocuments() {
        if (scheduledDocuments == null || scheduledDocuments.isShutdown()) {
            scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
            scheduledDocuments.scheduleAtFixedRate(this::trySendDocuments, 5, 5, TimeUnit.MINUTES);
        }

        trySendDocuments();
    }

    private void trySendDocuments() {
        documentsExecutor.submit(() -> {
            try {
                boolean repeat;
                // Keeps sending while active and documents remain. The loop stops when nothing is
                // left, the bridge becomes inactive or a send is not successful.
                do {
                    repeat = false;
                    // The raw active field is read here, not isActive, so the printer UUID is not
                    // checked; after setActive(false) the schedule keeps firing but sends nothing.
                    if (active) {
                        // The list is read again on every pass, so a file deleted after a
                        // successful send is not picked up again.
                        Map<File, ? extends DocumentsRequestData> documents = DocumentsFileProcessor.getUnsentDocuments();
                        repeat = !documents.isEmpty() && sendDocumentsInner(documents);
                    }
                } while (repeat);
            } catch (Exception e) {
                log.error("Error on sending documents", e);
            }
        });
    }

    private boolean sendDocumentsInner(Map<File, ? extends DocumentsRequestData> docs) {
        try {
            // Only the first unsent document is sent per call, and only its file is deleted.
            DocumentsRequestData document = docs.entrySet().iterator().next().getValue();
            HubResponseResult result = sendDocumentInner(document);
            markDocumentsAsProcessed(Collections.singletonMap(docs.keySet().iterator().next(), document), result);
            return result.isSuccessful();
        } catch (HubServerException e) {
            log.error("Error on send documents", e);
            return false;
        }
    }

    /**
     * Only registration documents are supported; any other type throws with REQUEST_FAILURE
     * without making a request.
     */
    private HubResponseResult sendDocumentInner(DocumentsRequestData document) {
        if (document instanceof RegistrationRequestData) {
            DocumentResponse response = hubHelper.requestWrapper(new RegistrationRequest(
                    fp.getLiteInfo().getUuid(),
                    (RegistrationRequestData) document
            ));
            return response.getResult();

        } else {
            log.error("Unsupported document type: {}", document.getClass());
            throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
        }
    }

    private void markDocumentsAsProcessed(Map<File, ? extends DocumentsRequestData> items, HubResponseResult result) {
        items.forEach((file, data) -> {
            // A file is deleted only on a successful result; otherwise it stays for the next
            // attempt.
            if (result.isSuccessful()) {
                DocumentsFileProcessor.deleteDocument(file);
            }
        });
    }

    @Override
    public boolean isActive() {
        // Both the flag and a non-null printer UUID are needed.
        return active && fp.getUuid() != null;
    }

    @Override
    public boolean needUpdate() {
        return needUpdate;
    }

    @Override
    public void sendAll() {
        sendCashInfo();
        sendCounters();
        sendDocuments();
    }

    @Override
    public Duration getOfflineInterval() {
        return AgentSettings.getSettings().getHubOfflineInterval();
    }

    @Override
    public Duration getOnlineInterval() {
        return AgentSettings.getSettings().getHubOnlineInterval();
    }

    @Override
    public void setActive(boolean active) {
        // Setting the same value again does not resend everything; when it is true, only counters
        // are sent once more.
        if (this.active == active) {
            if (this.active) {
                sendCounters();
            }
            return;
        }
        log.debug("Hub active flag switched to {}", active);
        this.active = active;
        // Switching to false only clears the flag; running tasks see it on their next check.
        if (active) {
            sendAll();
        }
    }

    @Override
    public void sendDocument(DocumentType type, DocumentEntity entity) {
        // Not gated by active. The type is used only when the data has to be saved for a later
        // retry.
        DocumentsRequestData data = DocumentDataFactory.createData(entity);
        // Sent at once on the caller's thread. Only a non-successful result, or a failed send,
        // leads to saving the document.
        HubResponseResult result;
        try {
            result = sendDocumentInner(data);
        } catch (HubServerException e) {
            result = e.getResult();
        }
        if (result.isSuccessful()) {
            return;
        }

        // If request has failed, save entity for sending later
        DocumentsFileProcessor.saveDocument(type, data);
        trySendDocuments();
    }

}
