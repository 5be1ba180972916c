/*
 * Checked exception for refused registration actions, pairing a message with a
 * RegistrationErrorCode; being checked and outside the FiscalPrinterException tree, it escapes
 * handlers for RuntimeException or printer failures and must be declared or caught.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.agent.common.registration.RegistrationErrorCode;

/**
 * A registration action was refused; the code tells the hub why. Deliberately unrelated to
 * FiscalPrinterException.
 */
public class FiscalPrinterRegistrationException extends Exception {

    private final RegistrationErrorCode errorCode;

    public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public RegistrationErrorCode getErrorCode() {
        return errorCode;
    }
}
