/*
 * Unchecked error for any failed exchange with the printer, carrying the device reply code or 0;
 * subclasses mark specific cases such as old firmware or an unreachable ComProxy.
 */
package ru.cynelin.agent.fiscalprinter;

/**
 * Failure talking to the fiscal printer. The message is shown to users as is. The error code is the
 * device's reply code, or 0 when the failure did not come from a reply.
 */
public class FiscalPrinterException extends RuntimeException {

    private final int errorCode;

    public FiscalPrinterException(String message) {
        this(message, 0);
    }

    public FiscalPrinterException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public FiscalPrinterException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    /**
     * Standard Throwable behaviour makes the message the cause's toString, or null for a null
     * cause; the code is 0.
     */
    public FiscalPrinterException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
