/*
 * Builds and sends the two FN registration commands through the given IPiritConnector and turns
 * either reply into a FiscalRegistrationData. closeFN and fnRegistration fill an OutDataPacket in
 * the field order the device expects, so the order of the put calls is the protocol.
 * toRegistrationData then reads the reply and wraps parsing failures; no state is kept between
 * calls besides the connector.
 */
package ru.cynelin.agent.fiscalprinter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

/**
 * Registration actions on the FN.
 * <p>
 * FN_REGISTRATION (0x60) fields: 0 type (RegistrationType order: 0 registration, 1 change of
 * parameters, 2 change of parameters and FN), 1 cashier name, 2 cashier INN, 3 registration
 * number, 4 INN, 5 tax mode mask (TaxMode bits), 6 work mode mask (WorkMode bits). With the new
 * registration scheme these follow: 7 organization name, 8 address, 9 payment place, 10 OFD name,
 * 11 OFD INN, 12 sender e-mail, 13 FNS url, 14 automat number.
 * <p>
 * CLOSE_FN_ARCHIVE (0x71) fields: 0 cashier name, 1 cashier INN.
 * <p>
 * Both reply with: 0 fiscal document number, 1 fiscal sign, 2 date ddMMyy, 3 time HHmmss.
 * Text fields are cut to the device's maximum requisite length.
 */
public class PiritAgent {
    private static final Logger log = LoggerFactory.getLogger(PiritAgent.class);

    /**
     * A fixed limit for closeFN only; fnRegistration cuts the cashier name to the caller's
     * maxRequisitesLength instead.
     */
    private static final int MAX_CASHIER_LENGTH = 40;

    private final IPiritConnector pc;

    public PiritAgent(IPiritConnector pc) {
        this.pc = pc;
    }

    public FiscalRegistrationData closeFN(Cashier cashier) throws FiscalPrinterException {
        // The cashier is used here first, so a null cashier fails with NullPointerException before
        // anything is sent.
        log.info("Close FN archive, cashier {}", cashier.getName());
        // The name is cut to 40 characters while the INN is sent as is; StringUtils.left returns
        // null for a null name.
        OutDataPacket dp = new OutDataPacket()
                .putStringValue(StringUtils.left(cashier.getName(), MAX_CASHIER_LENGTH))
                .putStringValue(cashier.getInn());
        return toRegistrationData(pc.sendRequest(Command.CLOSE_FN_ARCHIVE, dp));
    }

    /**
     * With newRegistration the shop and OFD requisites travel in the command; otherwise the
     * device takes them from its configuration.
     */
    public FiscalRegistrationData fnRegistration(RegistrationData data, int maxRequisitesLength, boolean newRegistration)
            throws FiscalPrinterException {
        log.info("FN registration {}, new scheme: {}", data.getType(), newRegistration);
        Cashier cashier = data.getCashier();
        // Field 0 is the enum ordinal, so CHANGE_PARAMETERS sends 1; the masks come from the
        // TaxMode and WorkMode bits, e.g. {COMMON} sends 1.
        OutDataPacket dp = new OutDataPacket()
                .putIntValue(data.getType().ordinal())
                .putStringValue(StringUtils.left(cashier.getName(), maxRequisitesLength))
                .putStringValue(cashier.getInn())
                .putStringValue(data.getRegNumber())
                .putStringValue(data.getInn())
                .putIntValue(TaxMode.toMask(data.getTaxModes()))
                .putIntValue(WorkMode.toMask(data.getWorkModes()));

        // The eight extra fields must follow the masks in exactly this order, since the device
        // reads them by position as fields 7 to 14.
        if (newRegistration) {
            OfdProvider provider = data.getProvider();
            boolean autonomic = data.isAutonomic();
            // In autonomic mode the OFD name is sent empty and the INN comes from getAutonomicInn;
            // the ternaries never touch provider then, so it may be null, but outside autonomic
            // mode a null provider throws NullPointerException.
            dp.putStringValue(StringUtils.left(data.getName(), maxRequisitesLength))
                    .putStringValue(StringUtils.left(data.getAddress(), maxRequisitesLength))
                    .putStringValue(StringUtils.left(data.getPaymentPlace(), maxRequisitesLength))
                    .putStringValue(autonomic ? "" : StringUtils.left(provider.getName(), maxRequisitesLength))
                    .putStringValue(autonomic ? data.getAutonomicInn() : provider.getInn())
                    .putStringValue(StringUtils.left(data.getOfdSenderEmail(), maxRequisitesLength))
                    .putStringValue(StringUtils.left(data.getOfdFnsURL(), maxRequisitesLength))
                    .putStringValue(data.getAutomatNumber());
        }
        // Errors raised by sendRequest propagate before toRegistrationData runs, so only failures
        // while reading the reply get the wrapping below.
        return toRegistrationData(pc.sendRequest(Command.FN_REGISTRATION, dp));
    }

    /**
     * Reads the number, the trimmed fiscal sign and fields 2 and 3 as one LocalDateTime; any
     * RuntimeException while reading becomes a FiscalPrinterException with a fixed message and the
     * original as cause.
     */
    private FiscalRegistrationData toRegistrationData(InDataPacket reply) {
        try {
            FiscalRegistrationData result = new FiscalRegistrationData(
                    reply.getLongValue(0),
                    StringUtils.trim(reply.getStringValue(1)),
                    reply.getDateAndTimeValues(2, 3));
            log.info("Registration document {}", result);
            return result;
        } catch (RuntimeException e) {
            throw new FiscalPrinterException("Некорректный ответ ККТ на регистрацию", e);
        }
    }
}
