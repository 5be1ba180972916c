/*
 * Mutable, serializable value object holding a cash device's registration settings. Each setter
 * returns this so calls chain, as RegistrationData does when filling it from a stored record.
 * Equality is by value over all fields, and sets are compared by their elements.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;

/** Регистрационные данные кассового устройства */
@SuppressWarnings({"WeakerAccess", "unused"})
public class KKTRegistrationInfo implements Serializable {
    // Java serialization checks this fixed id, so data serialized earlier stays readable only
    // while the id is unchanged.
    private static final long serialVersionUID = -1000L;

    /** Регистрационный номер ККТ */
    private String registryNumber;
    /** Режим налогооблажения  */
    private Set<TaxMode> taxModes = EnumSet.noneOf(TaxMode.class);
    /** Признак автономной работы */
    private boolean autonomic;
    /** E-mail отправителя чека */
    private String senderEmail;
    /** Параметры оператора фискальных данных */
    private OfdProvider ofdProvider;

    /** Режим работы ККТ. */
    private Set<HubWorkMode> workMode = EnumSet.noneOf(HubWorkMode.class);

    /** Установленные на кассовом устройстве агенты. */
    private Set<HubAgent> agents = new HashSet<>();

    /** Номер автоматической машины (для УОТ) */
    private String automaticDeviceNumber;

    public KKTRegistrationInfo setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
        return this;
    }
    public String getSenderEmail() {
        return senderEmail;
    }

    public String getRegistryNumber() {
        return registryNumber;
    }
    public KKTRegistrationInfo setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }

    // Returns the stored set itself, so changes made through it also change this object and its
    // equality.
    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }
    // Keeps the given set as is without copying; null is accepted and replaces the empty default.
    public KKTRegistrationInfo setTaxModes(Set<TaxMode> taxModes) {
        this.taxModes = taxModes;
        return this;
    }

    public boolean isAutonomic() {
        return autonomic;
    }
    public KKTRegistrationInfo setAutonomic(boolean autonomic) {
        this.autonomic = autonomic;
        return this;
    }

    public OfdProvider getOfdProvider() {
        return ofdProvider;
    }
    public KKTRegistrationInfo setOfdProvider(OfdProvider ofdProvider) {
        this.ofdProvider = ofdProvider;
        return this;
    }

    public Set<HubWorkMode> getWorkMode() {
        return workMode;
    }
    public KKTRegistrationInfo setWorkMode(Set<HubWorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }

    public Set<HubAgent> getAgents() {
        return agents;
    }
    // Same as the other set setters: the caller's set is stored by reference.
    public KKTRegistrationInfo setAgents(Set<HubAgent> agents) {
        this.agents = agents;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        KKTRegistrationInfo that = (KKTRegistrationInfo) o;
        // Sets compare by elements, so an EnumSet and a HashSet holding the same modes are equal.
        return autonomic == that.autonomic &&
                Objects.equals(registryNumber, that.registryNumber) &&
                Objects.equals(taxModes, that.taxModes) &&
                Objects.equals(senderEmail, that.senderEmail) &&
                Objects.equals(ofdProvider, that.ofdProvider) &&
                Objects.equals(workMode, that.workMode) &&
                Objects.equals(agents, that.agents) &&
                Objects.equals(automaticDeviceNumber, that.automaticDeviceNumber);
    }

    @Override
    public int hashCode() {
        // automaticDeviceNumber is left out of the hash. The equals/hashCode contract still holds,
        // because objects that are equal agree on every hashed field.
        return Objects.hash(registryNumber, taxModes, autonomic, senderEmail, ofdProvider, workMode, agents);
    }

    public String getAutomaticDeviceNumber() {
        return automaticDeviceNumber;
    }
}
