/*
 * Signals that the ComProxy routing service is unreachable; as a FiscalPrinterException with code
 * 0, it is caught by handlers for printer failures too.
 */
package ru.cynelin.agent.fiscalprinter;

/**
 * The routing service (ComProxy) that carries the printer link could not be reached.
 */
public class ComProxyException extends FiscalPrinterException {

    public ComProxyException(String message) {
        super(message);
    }
}
