/*
 * Spring component that runs an endless background loop on the agent executor once the bean is
 * built. The loop first runs one pending-update pass through UpdaterHelper. On each round it does
 * nothing while an update is in progress. Otherwise, when checks are enabled, it asks the update
 * server for agent patches and, if the printer is connected, for firmware patches, then reports
 * the outcome to AgentNotifierService. It then checks the fiscal storage expiry and fill level,
 * maps failures to notifier events, and sleeps for the configured interval.
 */
package ru.cynelin.agent.server.data_transfer;

import java.awt.TrayIcon;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentExecutor;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.StringUtils;
import ru.cynelin.agent.utils.thread.ThreadUtils;
import ru.cynelin.utils.time.Now;

@Component
public class CheckUpdateThread {
    private static final Logger LOG = LoggerFactory.getLogger(CheckUpdateThread.class);
    /**
     * Read once when the class is loaded and shared by all instances.
     */
    private static AgentSettings settings = AgentSettings.getSettings();

    private final AgentNotifierService agentNotifier;
    private final FiscalPrinter fp;
    private final UpdateServerBridge update;
    private final UpdaterHelper updaterHelper;
    private Duration checkUpdatesInterval;

    @Autowired
    public CheckUpdateThread(
            AgentNotifierService agentNotifier,
            FiscalPrinter fp,
            UpdateServerBridge update,
            UpdaterHelper updaterHelper
    ) {
        this.agentNotifier = agentNotifier;
        this.fp = fp;
        this.update = update;
        this.updaterHelper = updaterHelper;
        // The setting is in seconds and is read only here, so a later change to it has no effect
        // on a running loop.
        checkUpdatesInterval = Duration.ofSeconds(settings.getCheckUpdatesInterval());
    }

    @PostConstruct
    private void start() {
        // Handing the loop to the executor keeps the PostConstruct call from blocking Spring
        // startup on an endless loop.
        AgentExecutor.getExecutor().execute(this::execute);
    }

    private void execute() {
        LOG.info("CheckUpdateThread started with interval {}", checkUpdatesInterval);
        // Runs once, before the first check.
        updaterHelper.processUpdate();

        while (!Thread.currentThread().isInterrupted()) {
            // если идёт обновление, то ничего не делаем
            if (agentNotifier.isUpdateInProcess()) {
                ThreadUtils.sleep(checkUpdatesInterval);
                continue;
            }

            try {
                if (settings.getCheckUpdates()) {
                    boolean softwareUpdatePresent = checkUpdates(FileType.UPDATE_AGENT);
                    // Short-circuits, so firmware is never queried while the printer is
                    // disconnected; that counts as no firmware update.
                    boolean firmwareUpdatePresent = fp.isConnected() && checkUpdates(FileType.UPDATE_KKT);

                    // checkUpdates catches and reports its own errors and returns false, so this
                    // line is reached even after one of those errors was reported.
                    agentNotifier.fireUpdateServerOk();
                    agentNotifier.fireUpdateReady(softwareUpdatePresent || firmwareUpdatePresent);
                }

                // Runs on every round, even when update checks are turned off in the settings.
                checkFNState();
            } catch (ComProxyException e) {
                LOG.error("CheckUpdateThread ComProxyException {}", e.getMessage());
                agentNotifier.fireConnectToKktError("Нет связи со службой маршрутизации ComProxy");
            } catch (FiscalPrinterException e) {
                LOG.error("CheckUpdateThread FiscalPrinterException {}", e.getMessage());
                agentNotifier.fireConnectToKktError("Нет связи с ККТ");
            } catch (Exception e) {
                LOG.error("CheckUpdateThread {} {}", e.getClass().getName(), e.getMessage(), e);
                agentNotifier.fireUpdateServerError();
            }

            // Sleeps after failed rounds too, so a failing check repeats only once per interval.
            ThreadUtils.sleep(checkUpdatesInterval);
        }
        LOG.info("CheckUpdateThread end");
    }

    /**
     * Warns about the fiscal storage only while the printer is connected. Example with the expiry
     * date ten days ahead: minusDays(1) leaves nine, so daysLeft is 9 and the 30-day warning
     * fires. On the day before expiry daysLeft is 0, which is reported as already expired.
     */
    private void checkFNState() {
        if (!fp.isConnected()) {
            return;
        }

        LocalDate expirationDate = fp.getInfo().getExpirationDate();
        if (expirationDate == null) {
            // Without an expiry date no notice is sent, and the fill level is not checked either.
            return;
        }
        final long daysLeft = ChronoUnit.DAYS.between(Now.localDate(), expirationDate.minusDays(1));

        // Ranges: 0 or less means expired, 1 to 5 is an error, 6 to 30 is a warning, and only
        // above 30 is the fill level checked.
        if (daysLeft <= 0) {
            agentNotifier.fireFNNotify("Срок действия ФН истёк", TrayIcon.MessageType.ERROR);
        } else if (daysLeft <= 5) {
            agentNotifier.fireFNNotify(String.format("Срок действия ФН истекает через %d %s", daysLeft, StringUtils.declension(daysLeft, "день", "дня", "дней")), TrayIcon.MessageType.ERROR);
        } else if (daysLeft <= 30) {
            agentNotifier.fireFNNotify(String.format("Срок действия ФН истекает через %d %s", daysLeft, StringUtils.declension(daysLeft, "день", "дня", "дней")), TrayIcon.MessageType.WARNING);
        } else if (fp.isAlmostFilled()) {
            agentNotifier.fireFNNotify("ФН заполнен более чем на 90%", TrayIcon.MessageType.WARNING);
        }
    }

    /**
     * Returns true only when the server lists at least one patch; any error is reported to the
     * notifier and yields false.
     */
    private boolean checkUpdates(FileType type) {
        try {
            final PatchResponseData patches;
            if (type == FileType.UPDATE_AGENT) {
                // Agent patches are requested for the running agent version and the printer's
                // UUID, so this call also needs the printer.
                patches = update.requestUpdatesList(UpdateProduct.AGENT, AgentServiceVersion.VERSION, fp.getUuid());
            } else if (type == FileType.UPDATE_KKT) {
                patches = getKktPatches();
            } else {
                // Any other FileType ends in the generic catch below and is reported as an
                // update-server error.
                throw new Exception("Неверный тип");
            }

            if (patches.getPatches().isEmpty()) {
                LOG.debug("Server doesn't have updates for {}", type);
                return false;
            } else {
                LOG.debug("Server has updates for {}", type);
                return true;
            }
        } catch (ComProxyException e) {
            LOG.error("checkUpdates for {} error {}", type, e.getMessage());
            agentNotifier.fireConnectToKktError("Нет связи со службой маршрутизации ComProxy");
        } catch (FiscalPrinterException e) {
            LOG.error("checkUpdates for {} error {}", type, e.getMessage());
            agentNotifier.fireConnectToKktError("Нет связи с ККТ");
        } catch (Exception e) {
            LOG.error("checkUpdates for {} error {}", type, e.getMessage());
            agentNotifier.fireUpdateServerError();
        }

        return false;
    }

    /**
     * The update product and version both come from the firmware that the printer reports.
     */
    private PatchResponseData getKktPatches() {
        FiscalPrinterFirmware firmware = fp.getLiteInfo().getFirmware();
        LOG.debug("Check updates for KKT v.{}", firmware.getVersion());
        return update.requestUpdatesList(firmware.getType().getUpdateProduct(), firmware.getVersion(), fp.getUuid());
    }
}
