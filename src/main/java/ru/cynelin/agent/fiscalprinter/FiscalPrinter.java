/*
 * Spring service that owns one TCP connector to the fiscal printer and shares it with a PiritAgent
 * and a PiritConfig, so registration, configuration and status queries all use the same
 * connection. Several operations open the connection lazily when it is closed. Device lite info
 * and its UUID are read once and cached until a forced refresh. The registration and info methods
 * synchronize on the service so they do not interleave.
 */
package ru.cynelin.agent.fiscalprinter;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.LiteShiftCounters;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.PiritConnectorTcp;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;

@Service
public class FiscalPrinter {
    private final static Logger LOG = LoggerFactory.getLogger(FiscalPrinter.class);

    /**
     * Turns the device's decimal amounts into whole hundredths. For example, 12.34 becomes 1234
     * after rounding.
     */
    private final static int PRICE_FACTOR = 100;

    private final IPiritConnector pc;
    private final PiritAgent pa;
    private final PiritConfig piritConfig;

    /**
     * The field is volatile so that the unlocked null check in getLiteInfo sees a fully built
     * object. uuid is always replaced together with it.
     */
    private volatile LiteFiscalPrinterInfo liteInfo;
    private volatile UUID uuid;

    { //инициализируем при создании объекта
        pc = new PiritConnectorTcp();
        pa = new PiritAgent(pc);
        piritConfig = new PiritConfig(pc);
    }

    public synchronized FiscalRegistrationData closeFN(Cashier cashier) throws FiscalPrinterException {
        return pa.closeFN(cashier);
    }

    /**
     * Non-autonomous registrations always write the OFD host and port. Firmware without the new
     * registration flow also needs the shop and OFD requisites written to the config one by one
     * before the agent registers. With the new flow those writes are skipped and the flag is
     * passed on instead.
     */
    public synchronized FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
        if (!data.isAutonomic()) {
            piritConfig.setOfdHost(data.getProvider().getHost());
            piritConfig.setOfdPort(data.getProvider().getPort());
        }

        boolean newRegistration = getLiteInfo().getFirmware().isNewRegistration();
        if (!newRegistration) {
            piritConfig.setShopOrganization(data.getName());
            piritConfig.setShopAddress(data.getAddress());
            // Autonomous mode has no provider, so the INN comes from the registration data and the
            // OFD name is left blank.
            piritConfig.setOfdInn(data.isAutonomic() ? data.getAutonomicInn() : data.getProvider().getInn());
            piritConfig.setOfdName(data.isAutonomic() ? "" : data.getProvider().getName());
            piritConfig.setPaymentPlace(data.getPaymentPlace());
            piritConfig.setOfdSenderEmail(data.getOfdSenderEmail());
            piritConfig.setOfdFnsURL(data.getOfdFnsURL());
            piritConfig.setOfdAutomatNumber(data.getAutomatNumber());
            piritConfig.setOfdQRCodeTemplate(data.getQRCodeURL());
            piritConfig.resetOFDDestination();
        }
        return pa.fnRegistration(data, getLiteInfo().getMaxRequisitesLength(), newRegistration);
    }

    /**
     * Checks run in a fixed order and the first one that fails throws. CLOSE_FN needs only the FN
     * state checks and returns before the shop requisites are looked at. For example, a
     * REGISTRATION request with an already registered FN fails with FN_ALREADY_REGISTERED before
     * fiscal mode is checked.
     */
    public synchronized void validateRegistration(RegistrationData data) throws FiscalPrinterRegistrationException {
        try {
            FiscalPrinterInfo info = getInfo();
            if (info.isFNClosed()) {
                throw new FiscalPrinterRegistrationException("ФН закрыт", RegistrationErrorCode.FN_CLOSED);
            }
            if (!info.isFNRegistered() && (data.getType() == RegistrationType.CLOSE_FN || data.getType() == RegistrationType.CHANGE_PARAMETERS)) {
                throw new FiscalPrinterRegistrationException("ФН не зарегистрирован", RegistrationErrorCode.FN_NOT_REGISTERED);
            }
            if (info.isFNRegistered() && (data.getType() == RegistrationType.REGISTRATION || data.getType() == RegistrationType.CHANGE_PARAMETERS_AND_FN)) {
                throw new FiscalPrinterRegistrationException("ФН уже зарегистрирован", RegistrationErrorCode.FN_ALREADY_REGISTERED);
            }
            if (data.getType() == RegistrationType.CLOSE_FN) {
                return;
            }
            if (info.isFiscalMode() && data.getType() == RegistrationType.REGISTRATION) {
                throw new FiscalPrinterRegistrationException("ККТ уже зарегистрирована", RegistrationErrorCode.KKT_IS_ALREADY_FISCAL);
            }
            if (!info.isFiscalMode() && data.getType() != RegistrationType.REGISTRATION) {
                throw new FiscalPrinterRegistrationException("ККТ не зарегистрирована", RegistrationErrorCode.KKT_NOT_FISCAL);
            }
            if (data.getInn() == null || data.getName() == null) {
                throw new FiscalPrinterRegistrationException("Реквизиты магазина не заполнены", RegistrationErrorCode.KKT_INN_EMPTY);
            }
            if (data.getAddress() == null) {
                throw new FiscalPrinterRegistrationException("Реквизиты магазина не заполнены", RegistrationErrorCode.ADDR_EMPTY);
            }
            // Payment place is required when the FFD version demands it or the FN is not yet
            // registered.
            if (data.getPaymentPlace() == null && (info.getFfdVersion().isRequiredPaymentPlace() || !info.isFNRegistered())) {
                throw new FiscalPrinterRegistrationException("Место расчетов не заполнено", RegistrationErrorCode.REAL_ADDR_EMPTY);
            }
            if (!KktRegNumberUtils.isRegNumberValid(data.getRegNumber(), data.getInn(), data.getFactoryNumber())) {
                throw new FiscalPrinterRegistrationException("Регистрационный номер ККТ не валиден", RegistrationErrorCode.INVALID_KKT_REG_NUM);
            }
        } catch (FiscalPrinterException e) {
            throw new FiscalPrinterRegistrationException("Не удалось зарегистрировать ККТ", RegistrationErrorCode.FS_ERROR, e);
        }
    }

    /**
     * Closes the connection only if it is open. Any failure is logged and replaced by a
     * FiscalPrinterException.
     */
    public void stop() throws FiscalPrinterException {
        try {
            if (pc.connected()) {
                LOG.info("stop");
                pc.close();
            }
        } catch (Exception e) {
            throw logWarnAndThrowFiscalPrinterException(e);
        }
    }

    /**
     * Fills the counters from several requests sent one after another, converting each amount to
     * hundredths. Failures other than FiscalPrinterException are wrapped, so callers see a single
     * exception type.
     */
    public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
        checkConnected();
        try {
            LiteShiftCounters sc = new LiteShiftCounters();

            OutDataPacket dp = new OutDataPacket(3);
            InDataPacket indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);

            //Сумма всех наличных продаж (и покупок).
            sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
            //Сумма всех безналичных продаж (и покупок)
            long value = 0;
            // The cashless total sums the 15 fields 2 to 16. Each field is rounded before it is
            // added.
            for (byte i = 0; i < 15; i++) {
                value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
            }
            sc.setSumCashlessPurchase(value);

            //Сумма всех наличных возвратов (и покупок).
            dp.clear();
            // The packet is reused, so it is cleared before each new parameter. Otherwise the
            // earlier value would be sent as well.
            dp.putIntValue(5);
            indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);

            sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

            //Сумма всех безналичных возвратов (и покупок)
            value = 0;
            for (byte i = 0; i < 15; i++) {
                value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
            }
            sc.setSumCashlessReturn(value);

            //Сумма наличности в денежном ящике
            dp.clear();
            dp.putIntValue(7);
            indp = pc.sendRequest(Command.GET_INFO_LITE, dp);

            sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));

            // A failure here is swallowed. The unsent document count keeps its default and the
            // other counters are still returned.
            try { //документы которые не переданы в ОФД
                sc.setUnsentOfdDocumentsCount(pc.sendRequest(Command.GET_FN_INFO, 7).getLongValue(2));
            } catch (Exception e) { //может не поддерживаться
                //игнорируем ошибку
            }

            sc.setShiftOpen(isShiftOpen());

            return sc;
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    /**
     * Builds a new full info object on each call and passes it the cached lite info. The
     * connection is opened first if needed.
     */
    public synchronized FiscalPrinterInfo getInfo() {
        return new FiscalPrinterInfo(getPiritConnectorSafe(), getLiteInfo());
    }

    /**
     * Double-checked locking: the outer check skips the lock once info is cached, and the inner
     * check stops two threads from both reading the device. forceRefresh always rereads and
     * replaces both the info and the UUID.
     */
    public LiteFiscalPrinterInfo getLiteInfo(boolean forceRefresh) {
        if (liteInfo == null || forceRefresh) {
            synchronized (this) {
                if (liteInfo == null || forceRefresh) {
                    liteInfo = new LiteFiscalPrinterInfo(getPiritConnectorSafe());
                    uuid = liteInfo.getUuid();
                }
            }
        }
        return liteInfo;
    }

    public LiteFiscalPrinterInfo getLiteInfo() {
        return getLiteInfo(false);
    }

    /**
     * Null until lite info has been loaded at least once.
     */
    public UUID getUuid() {
        return uuid;
    }

    private IPiritConnector getPiritConnectorSafe() {
        checkConnected();
        return pc;
    }

    public PiritConfig getPiritConfig() {
        return piritConfig;
    }

    private void checkConnected() throws FiscalPrinterException {
        if (!pc.connected()) {
            pc.open();
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw" with it. Only a
     * FiscalPrinterException keeps its message; any other exception, or one without a message,
     * gets the fallback header.
     */
    private FiscalPrinterException logWarnAndThrowFiscalPrinterException(Exception e) {
        LOG.warn("", e);
        return new FiscalPrinterException(getHeader(e instanceof FiscalPrinterException ? e : null));
    }

    private String getHeader(Exception e) {
        return e != null && e.getMessage() != null ? e.getMessage() : "Неизвестная ошибка";
    }

    /**
     * Shift state is bit 2 of field 1 in the status reply.
     */
    public boolean isShiftOpen() {
        LOG.info("isShiftOpen");
        checkConnected();
        try {
            return PiritUtils.hasBit(pc.sendStatusRequest().getLongValue(1), 2);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    public boolean isConnected() {
        return pc.connected();
    }

    public void start() {
        if (!pc.connected()) {
            pc.open();
        }
    }

    /**
     * The short-circuit means the online query never runs on a closed connection.
     */
    public boolean isOnline() {
        return isConnected() && pc.isPiritOnline();
    }

    @Deprecated
    public InDataPacket sendRequest(Command command) {
        return pc.sendRequest(command);
    }

    /**
     * This method and the ones below use the connector without checkConnected, so the connection
     * must already be open.
     */
    public void setKktRegistered(boolean value) {
        LOG.debug("Set Kkt Registered : {}", value);
        pc.sendRequest(Command.SET_KKT_REGISTERED, new OutDataPacket().putIntValue(value ? 1 : 0));
    }

    public boolean isKktRegistered() {
        LOG.debug("Get Kkt Registered");
        boolean result = pc.sendRequest(Command.GET_KKT_REGISTERED).getIntValue(0) > 0;
        LOG.debug("Get Kkt Registered Result : {}", result);
        return result;
    }

    /**
     * Reads field 2 of the reply to FN info parameter 7, the same value getLiteShiftCounters reads
     * as a long.
     */
    public int getUnsentDocuments() {
        LOG.debug("Get Unsent Documents");
        InDataPacket fnInfo = pc.sendRequest(Command.GET_FN_INFO, 7); //NeedSendOFDDocuments Необходимо отправить документы в ОФД
        LOG.debug("Get Unsent Documents Result : {}", fnInfo);
        return fnInfo.getIntValue(2);
    }

    /**
     * Tests bit 2 of field 3 in the reply to FN info parameter 2.
     */
    public boolean isAlmostFilled() {
        return PiritUtils.hasBit(pc.sendRequest(Command.GET_FN_INFO, 2).getIntValue(3), 2);
    }

    /**
     * After activation the cached lite info reloads its licenses, so callers see the new key
     * without a forced refresh.
     */
    public void keyActivation(String key) {
        pc.sendRequest(Command.KEY_ACTIVATION, new OutDataPacket().putIntValue(1).putStringValue(key));
        getLiteInfo().fillLicenses(pc);
    }
}
