/*
 * Carries out hub registration tasks on the fiscal printer: registering the KKT or closing the FN.
 * process checks each task's preconditions, fetches missing shop and registration details from the
 * hub, then hands off to tryRegister or tryCloseFN. Every outcome is reported both as a
 * registration document through sendRegistrationToHub and as a TaskResult. Successes also refresh
 * the hub's cash info and raise a tray notice. The printer, hub and notifier fields are set by
 * context listeners and must be present before process runs.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.awt.TrayIcon;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.OfdSettings;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterRegistrationException;
import ru.cynelin.agent.fiscalprinter.FiscalRegistrationData;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.HubServerException;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.agent.server.hub.task.RegistrationTaskData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.utils.Functional;
import ru.cynelin.utils.time.Now;

public class RegistrationTaskProcessor implements TaskProcessor {
    private static Logger log = LoggerFactory.getLogger(RegistrationTaskProcessor.class);

    private FiscalPrinter fp;
    private HubServerBridge hub;
    private AgentNotifierService notifierService;

    public RegistrationTaskProcessor() {
        ApplicationContextProvider.addListener(FiscalPrinter.class, it -> fp = it);
        ApplicationContextProvider.addListener(HubServerBridge.class, it -> hub = it);
        ApplicationContextProvider.addListener(AgentNotifierService.class, it -> notifierService = it);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();
        tasks.forEach(task -> {
            try {
                // Converts the task's raw JSON data into RegistrationTaskData; if this throws, the
                // generic catch reports CFG_ERROR.
                RegistrationTaskData data = ServerMapper.getInstance().createAnyData(task.getData(), RegistrationTaskData.class);
                // Registration is refused while a shift is open. The hub gets a SHIFT_IS_OPENED
                // document, and the task fails before the FN is touched.
                if (fp.isShiftOpen()) {
                    String message = "Смена открыта";
                    sendRegistrationToHub(
                        new RegistrationEntity(data.getType())
                        .setErrorMessage(message)
                        .setErrorCode(RegistrationErrorCode.SHIFT_IS_OPENED));
                    result.add(TaskResult.error(task, message));
                    return;
                }
                // A task that names an FN number must match the printer's FN ignoring case, so a
                // task value "ab12" matches a printer value "AB12". A null number in the task
                // skips this check.
                if (data.getFnNumber() != null && !data.getFnNumber().equalsIgnoreCase(fp.getInfo().getKktInfo().getFnNumber())) {
                    String message = "Номер ФН не совпадает";
                    sendRegistrationToHub(
                        new RegistrationEntity(data.getType())
                        .setErrorMessage(message)
                        .setErrorCode(RegistrationErrorCode.FN_IS_DIFFERENT));
                    result.add(TaskResult.error(task, message));
                    return;
                }
                // Closing the FN needs only the cashier, so it is dispatched before any shop or
                // registry data is looked up.
                if (data.getType() == RegistrationType.CLOSE_FN) {
                    result.add(tryCloseFN(data, task));
                    return;
                }
                // When the task's own data fails the check, the hub is asked for register info,
                // and both parts from the reply overwrite the task's values. A HubServerException
                // thrown here is handled in the first catch.
                if (!data.hasKktRegisterInfo()) {
                    KktRegisterInfoResponseData kktRegisterInfo = hub.kktRegisterInfo();
                    data
                        .setKktRegistrationInfo(kktRegisterInfo.getKktRegistrationInfo())
                        .setShopInfo(kktRegisterInfo.getShopInfo());
                }
                // Checked again because the hub reply may itself lack the needed data.
                if (data.hasKktRegisterInfo()) {
                    result.add(tryRegister(data, task));
                    return;
                }

                // Reached when neither the task nor the hub supplied usable data, so the failure
                // is reported as CFG_ERROR.
                String message = "Регистрационные данные не заполнены в Кабинете Дримкас";
                sendRegistrationToHub(
                    new RegistrationEntity(data.getType())
                        .setErrorMessage(message)
                        .setErrorCode(RegistrationErrorCode.CFG_ERROR));
                result.add(TaskResult.error(task, message));
            } catch (HubServerException e) {
                // NEED_REGISTERED from the hub maps to CABINET_IS_DISCONNECTED, and any other
                // result maps to KKT_REGISTER_INFO_FAILED. The document uses the no-type
                // constructor because data is out of scope in the catch.
                RegistrationErrorCode errorCode;
                if (e.getResult() == HubResponseResult.NEED_REGISTERED) {
                    errorCode = RegistrationErrorCode.CABINET_IS_DISCONNECTED;
                } else {
                    errorCode = RegistrationErrorCode.KKT_REGISTER_INFO_FAILED;
                }
                sendRegistrationToHub(new RegistrationEntity().setErrorMessage(e.getMessage()).setErrorCode(errorCode));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            } catch (Exception e) {
                // Any other exception is reported to the hub with a fixed message and CFG_ERROR,
                // while the TaskResult keeps the actual exception.
                sendRegistrationToHub(new RegistrationEntity()
                    .setErrorMessage("Ошибка при выполнении задания из Кабинета Дримкас")
                    .setErrorCode(RegistrationErrorCode.CFG_ERROR));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            }
        });
        return result;
    }

    /**
     * Closes the FN. The entity is seeded with the cashier before the try, so even an error report
     * names who ran it.
     */
    private TaskResult tryCloseFN(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);
        RegistrationEntity registrationEntity = new RegistrationEntity(taskData.getType())
            .setCashierName(cashier.getName())
            .setCashierInn(cashier.getInn());
        try {
            RegistrationData closeFNData= new RegistrationData(taskData.getType())
                .setCashier(cashier);

            // If the FN is already closed, nothing is sent to the printer and the task still
            // succeeds, reporting an entity without fiscal document number, sign or date.
            if (!fp.getInfo().isFNClosed()) {
                fp.validateRegistration(closeFNData);
                FiscalRegistrationData fiscalRegistrationData = fp.closeFN(closeFNData.getCashier());

                registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
                registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
                // The printer's local registration time is attached to the JVM default zone.
                registrationEntity.setDateRegistration(
                    ZonedDateTime.of(fiscalRegistrationData.getRegistrationDateTime(), TimeZone.getDefault().toZoneId()));
            }

            // Failures in sendRegistrationToHub are swallowed. Exceptions from sendCashInfo or the
            // notifier are not caught in this method and reach the generic catch in process.
            sendRegistrationToHub(registrationEntity);
            hub.sendCashInfo();

            notifierService.fireRegistrationInfo(
                closeFNData.getType().getDescription(), TrayIcon.MessageType.INFO);

            return TaskResult.success(task);
        } catch (FiscalPrinterException|FiscalPrinterRegistrationException e) {
            log.error("Error on close FN", e);
            sendRegistrationToHub(registrationEntity
                .setErrorMessage(e.getMessage())
                .setErrorCode(e instanceof FiscalPrinterRegistrationException ?
                    ((FiscalPrinterRegistrationException) e).getErrorCode() : RegistrationErrorCode.FS_ERROR));

            notifierService.fireRegistrationInfo(
                String.format("Ошибка закрытия ФН:\n%s", e.getMessage()),
                TrayIcon.MessageType.ERROR);

            return TaskResult.error(task, e);
        }
    }

    /**
     * Registers the KKT from the task's shop and registration details, combined with fixed OFD
     * defaults and the printer's factory number. It then validates the data, registers it on the
     * FN and reports the fiscal document back to the hub.
     */
    private TaskResult tryRegister(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);

        // Built before the try so the catch has an entity to report. Once the full
        // RegistrationData exists it is replaced, so later printer errors report the complete
        // entity.
        RegistrationEntity registrationEntity = new RegistrationEntity(taskData.getType())
            .setCashierName(cashier.getName())
            .setCashierInn(cashier.getInn());
        try {
            ShopInfo shopInfo = taskData.getShopInfo();
            KKTRegistrationInfo kktRegisterInfo = taskData.getKktRegistrationInfo();

            // Work modes are the union of the hub's mode list, the modes that agent types map to,
            // and AUTONOMIC for an autonomous device. Agent types with no mode are dropped as
            // null, and the set removes duplicates: one listed mode plus two agents mapping to
            // that same mode gives one mode.
            Set<WorkMode> workModes = HubWorkMode.toWorkModes(kktRegisterInfo.getWorkMode());
            workModes.addAll(kktRegisterInfo.getAgents().stream()
                .map(a -> WorkMode.fromAgentType(a.getType()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
            if (kktRegisterInfo.isAutonomic()) {
                workModes.add(WorkMode.AUTONOMIC);
            }

            // A null automat number or sender email falls back to a default. The autonomous INN,
            // FNS URL and QR code URL are always taken from OfdSettings, and the registration time
            // is the current local time.
            RegistrationData data = new RegistrationData(taskData.getType())
                .setCashier(cashier)
                .setInn(shopInfo.getInn())
                .setName(shopInfo.getLegalName())
                .setAddress(shopInfo.getAddress())
                .setPaymentPlace(shopInfo.getRealAddress())
                .setRegNumber(kktRegisterInfo.getRegistryNumber())
                .setTaxModes(kktRegisterInfo.getTaxModes())
                .setWorkModes(workModes)
                .setDateTime(Now.localDateTime())
                .setProvider(kktRegisterInfo.getOfdProvider())
                .setAutonomicInn(OfdSettings.DEFAULT_AUTONOM_OFD)
                .setAutomatNumber(StringUtils.defaultString(kktRegisterInfo.getAutomaticDeviceNumber(), OfdSettings.DEFAULT_AUTOMAT_NUMBER))
                .setFactoryNumber(fp.getLiteInfo().getFactoryNumber())
                .setOfdFnsURL(OfdSettings.DEFAULT_FNS_URL)
                .setQRCodeURL(OfdSettings.DEFAULT_QR_CODE_URL)
                .setOfdSenderEmail(
                    StringUtils.defaultString(kktRegisterInfo.getSenderEmail(), "ofd-receipts@company.example"));

            registrationEntity = new RegistrationEntity(data);
            // Validation runs before fnRegistration so data the printer rejects never reaches the
            // FN registration call.
            fp.validateRegistration(data);
            FiscalRegistrationData fiscalRegistrationData = fp.fnRegistration(data);

            registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
            registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
            registrationEntity.setDateRegistration(
                ZonedDateTime.of(fiscalRegistrationData.getRegistrationDateTime(), TimeZone.getDefault().toZoneId()));

            sendRegistrationToHub(registrationEntity);
            hub.sendCashInfo();

            notifierService.fireRegistrationInfo(
                data.getType().getDescription(), TrayIcon.MessageType.INFO);

            return TaskResult.success(task);
        } catch (FiscalPrinterException|FiscalPrinterRegistrationException e) {
            log.error("Error on FN registration", e);
            sendRegistrationToHub(registrationEntity
                .setErrorMessage(e.getMessage())
                .setErrorCode(e instanceof FiscalPrinterRegistrationException ?
                    ((FiscalPrinterRegistrationException) e).getErrorCode() : RegistrationErrorCode.FS_ERROR));

            notifierService.fireRegistrationInfo(
                String.format("Ошибка регистрации ККТ:\n%s", e.getMessage()),
                TrayIcon.MessageType.ERROR);
            return TaskResult.error(task, e);
        }
    }

    /**
     * Starts from Cashier.getDefault and overlays the task's cashier, if there is one. The name
     * goes through Functional.notNullConsumer, while the INN is set directly, so a task cashier
     * with a null INN replaces the default INN with null.
     */
    private Cashier getCashier(RegistrationTaskData data) {
        Cashier cashier = Cashier.getDefault();
        if (data.getCashier() != null) {
            Functional.notNullConsumer(cashier::setName, data.getCashier().getName());
            cashier.setInn(data.getCashier().getInn());
        }
        return cashier;
    }

    /**
     * Stamps the commit time as now and sends the entity as a REGISTRATION document. Any exception
     * is logged and swallowed, so a failed report never changes a task's outcome.
     */
    private void sendRegistrationToHub(RegistrationEntity registration) {
        try {
            registration.setDateCommit(ZonedDateTime.now());
            hub.sendDocument(DocumentType.REGISTRATION, registration);
        } catch (Exception e) {
            log.error("Can't send registration to Hub", e);
        }
    }
}
