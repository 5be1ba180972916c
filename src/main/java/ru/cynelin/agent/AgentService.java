/*
 * Runs the agent's periodic fiscal printer check and reports the outcome through
 * AgentNotifierService. main builds the Spring context, and once this bean exists, start schedules
 * checkFiscalPrinterState every minute. Each run connects the printer if needed, checks license
 * expiry dates, and switches the hub bridge on only when the device reports itself registered. It
 * then raises one connection notification. Settings keep the owner name, so the hub is asked for
 * it only while none is stored.
 */
package ru.cynelin.agent;

import static org.slf4j.LoggerFactory.getLogger;

import java.awt.TrayIcon;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.configuration.AgentConfiguration;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.VikiFiscalModel;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.StringUtils;
import ru.cynelin.utils.time.Now;

@Service
public class AgentService
{
    private static final Logger LOG = getLogger(AgentService.class);
    private final AgentNotifierService agentNotifier;
    private final FiscalPrinter fp;
    private final HubServerBridge hub;

    @Autowired
    public AgentService(AgentNotifierService agentNotifier, FiscalPrinter fp, HubServerBridge hub)
    {
        this.agentNotifier = agentNotifier;
        this.fp = fp;
        this.hub = hub;
    }

    public static void main(String[] args)
    {
        LOG.info("---------------- Start {} ----------------", "Cynelin Agent v" + AgentServiceVersion.VERSION);
        LOG.info("Java version: {}", System.getProperty("java.version"));
        new AnnotationConfigApplicationContext(AgentConfiguration.class);
    }

    @PostConstruct
    public void start()
    {
        // The first check runs immediately, then once every minute. A failed check is logged, so
        // the next one still runs.
        AgentExecutor.getExecutor().scheduleAtFixedRate(() ->
        {
            try
            {
                checkFiscalPrinterState();
            }
            catch (Exception e)
            {
                LOG.error("Error on checking fiscal printer state", e);
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    private void checkFiscalPrinterState()
    {
        // While an update runs, the printer connection is stopped and nothing else is checked;
        // after the flag is cleared, the next run reconnects through tryConnectToFiscalPrinter.
        if (agentNotifier.isUpdateInProcess()) {
            fp.stop();
            return;
        }
        tryConnectToFiscalPrinter();
        // Both checks must pass; when either fails, the license check is skipped and kktRegistered
        // stays null.
        boolean online = fp.isConnected() && fp.isOnline();

        if (online) {
            try {
                LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
                if (liteInfo != null) {
                    // Licenses are read only for models other than PIRIT_2F, and a null lite info
                    // skips them as well.
                    if (liteInfo.getFiscalModel() != VikiFiscalModel.PIRIT_2F) {
                        Map<Integer, LicenseInfo> licenses = liteInfo.getLicenses(true);
                        checkLicenses(licenses);
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged, and the status checks below still run.
                LOG.error("Error on getting lite info {}", e.getMessage());
            }
        }
        // Null means unknown rather than unregistered, and the hub is set inactive in both cases,
        // so it is active only when an online device reports true.
        Boolean kktRegistered = online ? fp.isKktRegistered() : null;
        hub.setActive(kktRegistered != null && kktRegistered);

        // Exactly one notification is raised per run: a service connection error, a device error,
        // or the connected status.
        if (!fp.isConnected())
        {
            agentNotifier.fireConnectToKktError("Нет связи со службой маршрутизации ComProxy");
        }
        else if (!online)
        {
            agentNotifier.fireConnectToKktError("Нет связи с ККТ");
        }
        else
        {
            // online is true here, so kktRegistered holds the device's answer. The hub is asked
            // for the owner only while settings hold none, and storing the name stops later runs
            // from asking again.
            if (kktRegistered && AgentSettings.getSettings().getOwner() == null)
            {
                String owner = hub.askWhoAmI();
                agentNotifier.fireKktRegistered(owner);
                AgentSettings.getSettings().setOwner(owner);
            }
            agentNotifier.fireKktConnected(kktRegistered);
        }
    }

    private void checkLicenses(Map<Integer, LicenseInfo> licenses)
    {
        licenses.values().forEach(licenseInfo ->
        {
            LocalDate expireDate = licenseInfo.getExpireDate();
            if (expireDate != null)
            {
                // Counts days from today to the expiry date: 5 days ahead gives 5 and a WARNING,
                // today gives 0 and an ERROR, a past date gives a negative count and also an
                // ERROR, and 11 days ahead gives no notice.
                long days = ChronoUnit.DAYS.between(Now.localDate(), expireDate);
                if (days <= 0)
                {
                    agentNotifier.fireLicenseNotify(licenseInfo, "Срок действия «" + licenseInfo.getDescription() + "» истёк", TrayIcon.MessageType.ERROR);
                }
                else if (days <= 10)
                {
                    agentNotifier.fireLicenseNotify(licenseInfo, "Срок действия «" + licenseInfo.getDescription() + "» истекает через " + days + " " + StringUtils.declension(days, "день", "дня", "дней"), TrayIcon.MessageType.WARNING);
                }
            }
        });
    }

    private void tryConnectToFiscalPrinter()
    {
        try
        {
            // start is called only when the printer is not connected, and a failure is logged so
            // the scheduled check still goes on to read the state.
            if (!fp.isConnected())
            {
                fp.start();
            }
        }
        catch (Exception e)
        {
            LOG.error("Error on connect to fiscal printer", e);
        }
    }

}
