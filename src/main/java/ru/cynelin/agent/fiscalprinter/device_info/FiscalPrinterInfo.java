/*
 * Builds a snapshot of a fiscal printer's state from a chain of requests made in the constructor,
 * then exposes it through getters. A status request sets the mode flags, and those flags decide
 * whether the registration time, cash-register data, OFD provider and expiry date are read. The
 * passed LiteFiscalPrinterInfo decides whether FN data is read at all, and it receives the
 * firmware version read here. Optional parts go through getFieldSafe or fillFnInfo, which log
 * failures and leave fields null or at their defaults. Failures elsewhere end construction with a
 * FiscalPrinterException.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.PiritUtils;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.semver.Version;

public class FiscalPrinterInfo {
    private static final Logger log = LoggerFactory.getLogger(FiscalPrinterInfo.class);

    private LocalDateTime localTime;
    private boolean isOpenDoc;
    private boolean isNeedStartWork;
    private boolean isFiscalMode;
    private boolean isAuthorized;
    private boolean isArchiveClosed;
    private boolean fnRegistered;

    private LocalDateTime registrationDateTime;
    private LocalDate expirationDate;

    private boolean isTestFN;
    private FFDVersion ffdVersion = FFDVersion.NON_FFD;
    private String fnVersion;
    private String ffdKktVersion;

    private final ShopInfo shopInfo = new ShopInfo();
    private final KKTInfo kktInfo = new KKTInfo();
    private final KKTRegistrationInfo kktRegistrationInfo = new KKTRegistrationInfo();

    public FiscalPrinterInfo(IPiritConnector pc, LiteFiscalPrinterInfo liteInfo) throws FiscalPrinterException {
        InDataPacket status = pc.sendStatusRequest();
        // Values 0 to 2 of the status answer are read below, so an answer with fewer than three
        // values is rejected before any flag is set.
        if (status.getCountValue() < 3) {
            throw new FiscalPrinterException("Invalid length of FiscalPrinterInfo GET_STATUS");
        }

        try {
            // Each flag is one bit of a status value. The notHaveBit flags are true when the bit
            // is clear; for example, value 0 with bit 5 clear means authorized.
            isAuthorized = PiritUtils.notHaveBit(status.getLongValue(0), 5);
            isNeedStartWork = PiritUtils.hasBit(status.getLongValue(1), 0);
            isFiscalMode = PiritUtils.notHaveBit(status.getLongValue(1), 1);
            isArchiveClosed = PiritUtils.hasBit(status.getLongValue(1), 4);
            fnRegistered = PiritUtils.notHaveBit(status.getLongValue(1), 5);
            // Any of the low five bits of value 2 marks a document as open: 0x20 gives false, and
            // 0x21 gives true.
            isOpenDoc = (status.getLongValue(2) & 0x1F) != 0;

            if (isFiscalMode && fnRegistered) {
                // Read through getFieldSafe, so a failed request or an unparsable date leaves
                // registrationDateTime null instead of aborting construction.
                registrationDateTime = getFieldSafe(() -> pc.sendRequest(Command.GET_FN_INFO, 4), p -> p.getDateAndTimeValues(1, 2));
            }

            // Without FN use, everything below is skipped. That leaves localTime null, the info
            // holders untouched, ffdVersion at NON_FFD and the firmware version unset.
            if (!liteInfo.isUseFN()) {
                return;
            }
            // Errors inside fillFnInfo are logged and swallowed, so the cash-info request below
            // still runs.
            fillFnInfo(pc);

            // Answer fields are taken by position: index 17 holds the real address, and indices 15
            // and 16 hold the device clock.
            InDataPacket cashInfo = pc.sendRequest(Command.GET_KKT_CASH_INFO);
            shopInfo.setLegalName(StringUtils.trim(cashInfo.getStringValue(0)))
                    .setAddress(StringUtils.trim(cashInfo.getStringValue(1)))
                    .setInn(cashInfo.getStringValue(2))
                    .setRealAddress(StringUtils.trim(cashInfo.getStringValue(17)));

            kktInfo.setFnNumber(cashInfo.getStringValue(3))
                    .setFnRegistered(fnRegistered)
                    .setKktRegistered(isFiscalMode);

            // Registration data is read only in fiscal mode; otherwise kktRegistrationInfo keeps
            // its initial state.
            if (isFiscalMode) {
                kktRegistrationInfo.setRegistryNumber(StringUtils.trim(cashInfo.getStringValue(5)))
                        .setAutonomic(cashInfo.getIntValue(7) == 1)
                        .setTaxModes(TaxMode.forMask(cashInfo.getIntValue(6)))
                        .setWorkMode(WorkMode.forMask(cashInfo.getIntValue(13)));

                // OFD connection values 8 to 12 are read only when value 7 is not 1.
                if (!kktRegistrationInfo.isAutonomic()) {
                    OfdProvider ofdProvider = new OfdProvider()
                            .setName(cashInfo.getStringValue(8))
                            .setInn(cashInfo.getStringValue(9))
                            .setHost(cashInfo.getStringValue(10))
                            .setPort(cashInfo.getIntValue(11))
                            .setUrl(cashInfo.getStringValue(12));
                    kktRegistrationInfo.setOfdProvider(ofdProvider);
                }

                if (fnRegistered) {
                    // The supplier returns the packet already fetched, so only a failure parsing
                    // value 14 can make expirationDate null.
                    expirationDate = getFieldSafe(() -> cashInfo, p -> p.getDateValue(14));
                }
            }

            localTime = cashInfo.getDateAndTimeValues(15, 16);
            // Stores the version on the lite info's firmware object, so both objects see it.
            liteInfo.getFirmware().setVersion(Version.of(pc.sendRequest(Command.GET_INFO, 70).getStringValue(1)));
        } catch (FiscalPrinterException e) {
            // Printer exceptions pass through unchanged; any other exception, such as a parse
            // error, is wrapped with this class's message.
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get pirit info", e);
        }
    }

    /**
     * Reads the FN version, the test flag and the FFD versions from GET_FN_INFO. Any failure, even
     * one after some fields are set, is only logged, and the fields set so far are kept.
     */
    private void fillFnInfo(IPiritConnector pc) {
        try {
            InDataPacket fnInfo = pc.sendRequest(Command.GET_FN_INFO, 14);
            fnVersion = fnInfo.getStringValue(1);
            // A zero in value 2 marks a test FN.
            isTestFN = fnInfo.getLongValue(2) == 0;

            // short answers carry no FFD version fields
            if (fnInfo.getCountValue() > 3) {
                ffdVersion = FFDVersion.forId(fnInfo.getIntValue(3));
                // Value 5 is read only when more than five values came back. A four-value answer
                // gives ffdVersion from value 3 and ffdKktVersion "Unknown".
                ffdKktVersion = fnInfo.getCountValue() > 5 ? FFDVersion.forId(fnInfo.getIntValue(5)).getVersion() : "Unknown";
            } else {
                // Three or fewer values are taken as FFD 1.0.
                ffdVersion = FFDVersion.FFD_v1_0;
                ffdKktVersion = "Unknown";
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Both the request and the mapping run inside the try, so a failure in either logs a warning
     * and returns null to the caller.
     */
    private <T> T getFieldSafe(Supplier<InDataPacket> packetSupplier, Function<InDataPacket, T> mapper) {
        try {
            return mapper.apply(packetSupplier.get());
        } catch (Exception e) {
            log.warn("Could not get field value, will return null ", e);
            return null;
        }
    }

    boolean isNeedStartWork() {
        return isNeedStartWork;
    }

    public boolean isFiscalMode() {
        return isFiscalMode;
    }

    boolean isOpenDoc() {
        return isOpenDoc;
    }

    /**
     * Returns the same value as isArchiveClosed; likewise, isFNRegistered mirrors isFnRegistered.
     */
    public boolean isFNClosed() {
        return isArchiveClosed;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isFNRegistered() {
        return fnRegistered;
    }

    public int getMaxRequisitesLength() {
        return 40;
    }

    public LocalDateTime getRegistrationDateTime() {
        return registrationDateTime;
    }

    public boolean isTestFN() {
        return isTestFN;
    }

    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public boolean isArchiveClosed() {
        return isArchiveClosed;
    }

    public boolean isFnRegistered() {
        return fnRegistered;
    }

    public String getFnVersion() {
        return fnVersion;
    }

    public String getFfdKktVersion() {
        return ffdKktVersion;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public KKTInfo getKktInfo() {
        return kktInfo;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    public LocalDateTime getLocalTime() {
        return localTime;
    }

    @Override
    public String toString() {
        // Starts with Object's class-name-and-hash form, then lists every field, including the
        // nested info holders.
        return new StringBuilder(super.toString())
                .append("[FiscalPrinterInfo{")
                .append("localTime='").append(localTime).append('\'')
                .append(", isOpenDoc=").append(isOpenDoc)
                .append(", isNeedStartWork=").append(isNeedStartWork)
                .append(", isFiscalMode=").append(isFiscalMode)
                .append(", isAuthorized=").append(isAuthorized)
                .append(", isArchiveClosed=").append(isArchiveClosed)
                .append(", fnRegistered=").append(fnRegistered)
                .append(", registrationDateTime=").append(registrationDateTime)
                .append(", expirationDate=").append(expirationDate)
                .append(", isTestFN=").append(isTestFN)
                .append(", ffdVersion=").append(ffdVersion)
                .append(", fnVersion='").append(fnVersion).append('\'')
                .append(", ffdKktVersion='").append(ffdKktVersion).append('\'')
                .append(", shopInfo=").append(shopInfo)
                .append(", kktInfo=").append(kktInfo)
                .append(", kktRegistrationInfo=").append(kktRegistrationInfo)
                .append("} ]").toString();
    }
}
