/*
 * Sends device and agent statistics to a statistics server on a schedule. The scheduled method
 * wakes every ten minutes but sends only when the fiscal printer is online and the configured
 * interval has passed since the last attempt that did not fail. The request combines the lite and
 * full printer info, activated licences, registration and shop details, free disk space and, on
 * Windows only, system info. It is posted through the helper.
 */
package ru.cynelin.agent.server.statistics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.KKTRegistrationInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.ShopInfo;
import ru.cynelin.agent.server.statistics.domain.StatisticsActivationInfo;
import ru.cynelin.agent.server.statistics.domain.StatisticsLicense;
import ru.cynelin.agent.server.statistics.domain.StatisticsRequest;
import ru.cynelin.agent.server.statistics.domain.StatisticsRequestData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.semver.Version;

@Service
public class StatisticsServerBridgeImpl implements StatisticsServerBridge {

    private static final Logger LOG = LoggerFactory.getLogger(StatisticsServerBridgeImpl.class);

    private final Version version = AgentServiceVersion.VERSION;
    private final StatisticsServerHelper statisticsHelper;
    private final Duration sendStatisticsInterval;
    private final FiscalPrinter fiscalPrinter;
    /**
     * Null means nothing has been sent yet or the last attempt failed; in either case the next
     * online run sends.
     */
    private LocalDateTime lastSendStatistic;

    @Autowired
    public StatisticsServerBridgeImpl(StatisticsServerHelper statisticsHelper, FiscalPrinter fiscalPrinter) {
        this.statisticsHelper = statisticsHelper;
        this.fiscalPrinter = fiscalPrinter;
        // The setting is read once, in minutes, so changing it after construction does not affect
        // this bean.
        sendStatisticsInterval = Duration.ofMinutes(AgentSettings.getSettings().getSendStatisticsInterval());
    }

    @Override
    @Scheduled(fixedDelay = 600000L)
    public void sendStatistics() {
        if (!fiscalPrinter.isOnline()) {
            return;
        }

        // Skips unless lastSendStatistic plus the interval is strictly before now. With a
        // 60-minute interval and a send at minute 0, a run at exactly minute 60 still returns.
        if (lastSendStatistic != null && !lastSendStatistic.plus(sendStatisticsInterval).isBefore(LocalDateTime.now())) {
            return;
        }

        try {
            LiteFiscalPrinterInfo liteInfo = fiscalPrinter.getLiteInfo();
            // The timestamp is set before posting, so the interval counts from the attempt. On any
            // exception it is reset to null below, so the next run retries instead of waiting a
            // full interval.
            lastSendStatistic = LocalDateTime.now();

            statisticsHelper.postRequestWrapper(getStatisticsRequest(liteInfo));

        } catch (Exception e) {
            lastSendStatistic = null;
            LOG.error("Error on send cash info", e);
        }
    }

    private StatisticsRequest getStatisticsRequest(LiteFiscalPrinterInfo liteInfo) {
        return new StatisticsRequest(
                liteInfo.getUuid(),
                String.format("100.%s.%s.%s",
                        version.getMajor() != 0 ? version.getMajor() : 100,
                        version.getMinor(),
                        version.getPatch()),
                "CYNELIN_AGENT",
                "Дримкас Агент",
                liteInfo.getFiscalModel().name(),
                liteInfo.getFiscalModel().getModelName(),
                getStatisticsRequestData(liteInfo)
        );
    }

    private StatisticsRequestData getStatisticsRequestData(LiteFiscalPrinterInfo liteInfo) {
        // The full info is fetched here in addition to the lite info passed in. Any exception
        // propagates to sendStatistics, which resets the timestamp.
        FiscalPrinterInfo fpInfo = fiscalPrinter.getInfo();

        StatisticsRequestData result = new StatisticsRequestData()
                .setFirmwareId(liteInfo.getFirmware().getId())
                .setUseFn(liteInfo.useFN())
                .setDeviceFactoryNumber(liteInfo.getFactoryNumber())
                .setKktFactoryNumber(liteInfo.getFactoryNumber())
                .setFirmwareVersion(liteInfo.getFirmware().getVersion().toString())
                .setKktActivationDate(fpInfo.getRegistrationDateTime())
                .setKktExpireDate(fpInfo.getExpirationDate())
                .setKktRegistered(fpInfo.isFNRegistered())
                .setVersion(AgentServiceVersion.VERSION.toString())
                .setKabinetUser(fiscalPrinter.isKktRegistered() ? AgentSettings.getSettings().getOwner() : null);

        // Only activated licences are included, each reduced to its description, code and expiry
        // date. With none activated, the list is empty.
        result.setLicense(new StatisticsLicense(
                liteInfo.getLicenses().values()
                        .stream()
                        .filter(LicenseInfo::isActivated)
                        .map((e) -> new StatisticsActivationInfo(
                                e.getDescription(),
                                e.getCode(),
                                e.getExpireDate()
                        )).collect(Collectors.toList())
        ));
        KKTRegistrationInfo regInfo = fpInfo.getKktRegistrationInfo();
        // When registration info is missing, tax mode, work mode and OFD address stay null in the
        // request.
        if (regInfo != null) {
            result.setTaxMode(regInfo.getTaxModes())
                    .setWorkMode(regInfo.getWorkMode())
                    .setOfdAddress(regInfo.getOfdFullAddress());
        }

        ShopInfo shopInfo = fpInfo.getShopInfo();
        if (shopInfo != null) {
            // StringUtils.trim returns null for null, so missing address or name parts stay null
            // instead of throwing.
            result.setShopAddress(StringUtils.trim(shopInfo.getAddress()))
                    .setShopOrganization(StringUtils.trim(shopInfo.getLegalName()))
                    .setRealAddress(StringUtils.trim(shopInfo.getRealAddress()))
                    .setInn(shopInfo.getInn());
        }

        result.setFreeSpace(SystemInfoUtils.getFreeSpace());

        // Free space is always set, but system info only on Windows; elsewhere that field stays
        // null.
        if (SystemUtils.IS_OS_WINDOWS) {
            result.setSystemInfo(SystemInfoUtils.getSystemInfo());
        }

        return result;
    }

}
