/*
 * Report object sent to the hub after a registration action. The requisites are flattened out of
 * RegistrationData, with cashier and OFD provider turned into plain fields. After the device
 * answers, the fiscal document number, sign and dates are set, or the error fields are set on
 * failure, and hasError tells the two outcomes apart. Type and most requisites have no setters, so
 * they come only from the constructors.
 */
package ru.cynelin.agent.common.registration;

import java.time.ZonedDateTime;
import java.util.Set;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

/**
 * Outcome of a registration action as reported to the hub: the requisites used, the fiscal
 * document produced, or the error.
 */
public class RegistrationEntity implements DocumentEntity {
    /**
     * Null only when the no-argument constructor is used; no setter exists for it.
     */
    private RegistrationType type;

    private String cashierName;
    private String cashierInn;

    private String legalName;
    private String address;
    private String realAddress;
    private String inn;
    private String registryNumber;
    private String senderEmail;
    private boolean autonomic;
    private Set<TaxMode> taxModes;
    private Set<WorkMode> workModes;

    private String ofdProviderName;
    private String ofdProviderInn;
    private String ofdProviderServerHost;
    private int ofdProviderServerPort;
    private String ofdProviderCheckURL;

    private Long fiscalDocumentNumber;
    private String fiscalDocumentSign;
    /**
     * Held with a zone, while FiscalRegistrationData gives the device time as a LocalDateTime, so
     * a zone has to be attached before setDateRegistration is called.
     */
    private ZonedDateTime dateRegistration;
    private ZonedDateTime dateCommit;

    private RegistrationErrorCode errorCode;
    private String errorMessage;

    /**
     * Leaves type and all requisites null and the flag false; afterwards only the cashier,
     * fiscal-document and error fields can be set.
     */
    public RegistrationEntity() {
    }

    public RegistrationEntity(RegistrationType type) {
        this.type = type;
    }

    /**
     * Copies the requisites, modes and OFD provider used for the registration. The payment place
     * becomes the real address.
     */
    public RegistrationEntity(RegistrationData data) {
        // data.getType() runs before any null check, so a null data fails here with
        // NullPointerException.
        this(data.getType());
        Cashier cashier = data.getCashier();
        // Without a cashier both cashier fields stay null rather than taking the default cashier.
        if (cashier != null) {
            cashierName = cashier.getName();
            cashierInn = cashier.getInn();
        }
        legalName = data.getName();
        address = data.getAddress();
        realAddress = data.getPaymentPlace();
        inn = data.getInn();
        registryNumber = data.getRegNumber();
        senderEmail = data.getOfdSenderEmail();
        autonomic = data.isAutonomic();
        // Stored as whatever set references data returns, with no copy made here.
        taxModes = data.getTaxModes();
        workModes = data.getWorkModes();
        OfdProvider provider = data.getProvider();
        // With no provider all OFD fields stay null and the port stays 0.
        if (provider != null) {
            ofdProviderName = provider.getName();
            ofdProviderInn = provider.getInn();
            ofdProviderServerHost = provider.getHost();
            ofdProviderServerPort = provider.getPort();
            ofdProviderCheckURL = provider.getUrl();
        }
    }

    public RegistrationType getType() {
        return type;
    }

    public String getCashierName() {
        return cashierName;
    }

    /**
     * The cashier and error setters return this for chaining, while the fiscal-document setters
     * return void.
     */
    public RegistrationEntity setCashierName(String cashierName) {
        this.cashierName = cashierName;
        return this;
    }

    public String getCashierInn() {
        return cashierInn;
    }

    public RegistrationEntity setCashierInn(String cashierInn) {
        this.cashierInn = cashierInn;
        return this;
    }

    public String getLegalName() {
        return legalName;
    }

    /**
     * Registration data carries no shop name, so there is none to report.
     */
    public String getShopName() {
        return null;
    }

    public String getAddress() {
        return address;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public String getInn() {
        return inn;
    }

    public String getRegistryNumber() {
        return registryNumber;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public boolean isAutonomic() {
        return autonomic;
    }

    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }

    public Set<WorkMode> getWorkModes() {
        return workModes;
    }

    public String getOfdProviderName() {
        return ofdProviderName;
    }

    public String getOfdProviderInn() {
        return ofdProviderInn;
    }

    public String getOfdProviderServerHost() {
        return ofdProviderServerHost;
    }

    public int getOfdProviderServerPort() {
        return ofdProviderServerPort;
    }

    public String getOfdProviderCheckURL() {
        return ofdProviderCheckURL;
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public void setFiscalDocumentNumber(Long fiscalDocumentNumber) {
        this.fiscalDocumentNumber = fiscalDocumentNumber;
    }

    public String getFiscalDocumentSign() {
        return fiscalDocumentSign;
    }

    public void setFiscalDocumentSign(String fiscalDocumentSign) {
        this.fiscalDocumentSign = fiscalDocumentSign;
    }

    public ZonedDateTime getDateRegistration() {
        return dateRegistration;
    }

    public void setDateRegistration(ZonedDateTime dateRegistration) {
        this.dateRegistration = dateRegistration;
    }

    public ZonedDateTime getDateCommit() {
        return dateCommit;
    }

    public void setDateCommit(ZonedDateTime dateCommit) {
        this.dateCommit = dateCommit;
    }

    public RegistrationErrorCode getErrorCode() {
        return errorCode;
    }

    public RegistrationEntity setErrorCode(RegistrationErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RegistrationEntity setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /**
     * True once an error code or message is set.
     */
    public boolean hasError() {
        // Either field alone counts, so setting only a message with no code still marks the result
        // as failed.
        return errorCode != null || errorMessage != null;
    }
}
