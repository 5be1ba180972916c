/*
 * Immutable result of an FN registration or archive closing, built by PiritAgent from the device
 * reply: all fields are final and set once in the constructor.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDateTime;

/**
 * Fiscal document produced by a registration action: number, fiscal sign and device date-time.
 */
public class FiscalRegistrationData {
    private final Long fiscalDocumentNumber;
    private final String fiscalDocumentSign;
    /**
     * Device local time with no zone; whoever reports it must attach a zone.
     */
    private final LocalDateTime registrationDateTime;

    public FiscalRegistrationData(Long fiscalDocumentNumber, String fiscalDocumentSign, LocalDateTime registrationDateTime) {
        this.fiscalDocumentNumber = fiscalDocumentNumber;
        this.fiscalDocumentSign = fiscalDocumentSign;
        this.registrationDateTime = registrationDateTime;
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public String getFiscalDocumentSign() {
        return fiscalDocumentSign;
    }

    public LocalDateTime getRegistrationDateTime() {
        return registrationDateTime;
    }

    @Override
    public String toString() {
        // PiritAgent logs this text for each registration document, so it shows all three fields.
        return "FiscalRegistrationData{" +
                "fiscalDocumentNumber=" + fiscalDocumentNumber +
                ", fiscalDocumentSign='" + fiscalDocumentSign + '\'' +
                ", registrationDateTime=" + registrationDateTime +
                '}';
    }
}
