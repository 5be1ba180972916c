/*
 * Thin accessor over the device configuration table: each getter or setter maps to one table
 * number and goes through getValue or setValue, which send a single request with index 0. Values
 * travel as strings, so the port is converted in both directions. Nothing is stored here, so every
 * call reaches the device.
 */
package ru.cynelin.agent.fiscalprinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

/**
 * Reads and writes the device configuration table. Every access is one request; nothing is cached.
 * <p>
 * GET_CONFIGURATION_TABLE (0x11) sends fields: table number, index; reply field 0 is the value.
 * SET_CONFIGURATION_TABLE (0x12) sends fields: table number, index, value. Index is always 0.
 * Tables: 30 shop organization, 31 shop address, 32 payment place, 40 OFD host, 41 OFD port,
 * 42 OFD name, 43 OFD INN, 44 sender e-mail, 45 FNS url, 46 automat number, 47 QR code template.
 */
public class PiritConfig {
    private static final Logger log = LoggerFactory.getLogger(PiritConfig.class);

    private static final int SHOP_ORGANIZATION = 30;
    private static final int SHOP_ADDRESS = 31;
    private static final int PAYMENT_PLACE = 32;
    private static final int OFD_HOST = 40;
    private static final int OFD_PORT = 41;
    private static final int OFD_NAME = 42;
    private static final int OFD_INN = 43;
    private static final int OFD_SENDER_EMAIL = 44;
    private static final int OFD_FNS_URL = 45;
    private static final int OFD_AUTOMAT_NUMBER = 46;
    private static final int OFD_QR_CODE_TEMPLATE = 47;

    private final IPiritConnector pc;

    public PiritConfig(IPiritConnector pc) {
        this.pc = pc;
    }

    /**
     * Returned as the device sends it, without trimming, unlike the port.
     */
    public String getOfdName() throws FiscalPrinterException {
        return getValue(OFD_NAME);
    }

    public String getOfdHost() throws FiscalPrinterException {
        return getValue(OFD_HOST);
    }

    public int getOfdPort() throws FiscalPrinterException {
        // The text is trimmed before parsing, so " 7777 " gives 7777; a non-numeric value throws
        // NumberFormatException rather than FiscalPrinterException.
        return Integer.parseInt(getValue(OFD_PORT).trim());
    }

    /**
     * After the host changes, resetOFDDestination makes the device resolve it again instead of
     * keeping the address it resolved earlier.
     */
    public void setOfdHost(String host) throws FiscalPrinterException {
        setValue(OFD_HOST, host);
    }

    public void setOfdPort(int port) throws FiscalPrinterException {
        // Written as decimal text, e.g. port 7777 becomes "7777", which getOfdPort parses back.
        setValue(OFD_PORT, String.valueOf(port));
    }

    public void setShopOrganization(String organization) throws FiscalPrinterException {
        setValue(SHOP_ORGANIZATION, organization);
    }

    public void setShopAddress(String address) throws FiscalPrinterException {
        setValue(SHOP_ADDRESS, address);
    }

    public void setPaymentPlace(String paymentPlace) throws FiscalPrinterException {
        setValue(PAYMENT_PLACE, paymentPlace);
    }

    public void setOfdInn(String inn) throws FiscalPrinterException {
        setValue(OFD_INN, inn);
    }

    public void setOfdName(String name) throws FiscalPrinterException {
        setValue(OFD_NAME, name);
    }

    public void setOfdSenderEmail(String email) throws FiscalPrinterException {
        setValue(OFD_SENDER_EMAIL, email);
    }

    public void setOfdFnsURL(String url) throws FiscalPrinterException {
        setValue(OFD_FNS_URL, url);
    }

    public void setOfdAutomatNumber(String automatNumber) throws FiscalPrinterException {
        setValue(OFD_AUTOMAT_NUMBER, automatNumber);
    }

    public void setOfdQRCodeTemplate(String template) throws FiscalPrinterException {
        setValue(OFD_QR_CODE_TEMPLATE, template);
    }

    /**
     * Makes the device forget the OFD server address it resolved, so the next exchange resolves
     * the configured host again: SET_RESOLVED_OFD_IP (0x9F) with one empty field.
     */
    public void resetOFDDestination() throws FiscalPrinterException {
        // The reply is not read.
        pc.sendRequest(Command.SET_RESOLVED_OFD_IP, new OutDataPacket().putStringValue(""));
    }

    /**
     * Sends the table number and then index 0, and returns reply field 0 as text; callers that
     * need a number, such as getOfdPort, convert it themselves.
     */
    private String getValue(int table) {
        return pc.sendRequest(Command.GET_CONFIGURATION_TABLE, new OutDataPacket().putIntValue(table).putIntValue(0))
                .getStringValue(0);
    }

    /**
     * Every value written is logged at debug level, including requisites such as INN and e-mail;
     * the reply is discarded, so a setter reports nothing about what the device stored.
     */
    private void setValue(int table, String value) {
        log.debug("Set configuration table {} = '{}'", table, value);
        pc.sendRequest(Command.SET_CONFIGURATION_TABLE,
                new OutDataPacket().putIntValue(table).putIntValue(0).putStringValue(value));
    }
}
