/*
 * Raised when the printer firmware is too old for the agent, with a fixed user-facing message and
 * error code 0.
 */
package ru.cynelin.agent.fiscalprinter;

/**
 * The printer firmware is too old for the agent.
 */
public class NeedUpdateFirmwareException extends FiscalPrinterException {

    public NeedUpdateFirmwareException() {
        super("Необходимо обновить прошивку ККТ");
    }
}
