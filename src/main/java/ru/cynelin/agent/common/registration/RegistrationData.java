/*
 * Mutable registration record built through chained setters that each return this, with most
 * getters generated by Lombok. Besides storage, it splits the name and address into two centred
 * lines of a given width and reports whether autonomic work mode is set. The type is fixed at
 * construction; every other field may be set in any order or left null.
 */
package ru.cynelin.agent.common.registration;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import lombok.Getter;
import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

public class RegistrationData {
    /**
     * Final and set only by the constructor; no setter exists for it.
     */
    private final RegistrationType type;
    @Getter
    private String regNumber;
    @Getter
    private String inn;
    @Getter
    private Set<TaxMode> taxModes = Collections.emptySet();
    /**
     * Defaults to an empty set so isAutonomic works before any setter is called; passing null to
     * setWorkModes would make isAutonomic throw NullPointerException.
     */
    @Getter
    private Set<WorkMode> workModes = Collections.emptySet();
    @Getter
    private Cashier cashier;
    @Getter
    private LocalDateTime dateTime;
    @Getter
    private String name;
    @Getter
    private String address;
    @Getter
    private String paymentPlace;

    @Getter
    private String autonomicInn;

    @Getter
    private String ofdSenderEmail;
    @Getter
    private String ofdFnsURL;
    @Getter
    private String automatNumber;
    /**
     * Has no Lombok getter; getQRCodeURL and setQRCodeURL expose it under that capitalisation.
     */
    private String qrCodeURL;
    @Getter
    private String factoryNumber;
    @Getter
    private OfdProvider provider;
    @Getter
    private String kpp;

    public RegistrationData(RegistrationType type) {
        this.type = type;
    }

    public RegistrationData setRegNumber(String regNumber) {
        this.regNumber = regNumber;
        return this;
    }

    public RegistrationData setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public RegistrationData setTaxModes(Set<TaxMode> taxModes) {
        this.taxModes = taxModes;
        return this;
    }

    public RegistrationData setWorkModes(Set<WorkMode> workModes) {
        this.workModes = workModes;
        return this;
    }

    public RegistrationData setCashier(Cashier cashier) {
        this.cashier = cashier;
        return this;
    }

    public RegistrationData setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public RegistrationData setName(String name) {
        this.name = name;
        return this;
    }

    public RegistrationData setAddress(String address) {
        this.address = address;
        return this;
    }

    public RegistrationData setPaymentPlace(String paymentPlace) {
        this.paymentPlace = paymentPlace;
        return this;
    }

    public RegistrationData setAutonomicInn(String autonomicInn) {
        this.autonomicInn = autonomicInn;
        return this;
    }

    public RegistrationData setOfdSenderEmail(String ofdSenderEmail) {
        this.ofdSenderEmail = ofdSenderEmail;
        return this;
    }

    public RegistrationData setOfdFnsURL(String ofdFnsURL) {
        this.ofdFnsURL = ofdFnsURL;
        return this;
    }

    public RegistrationType getType() {
        return type;
    }

    /**
     * Returns up to two lines of width maxLength, breaking at the last space within the first
     * maxLength characters. Example with maxLength 10 and "Acme Trading House": the space at index
     * 4 gives "   Acme   ", and the second line takes indexes 5 to 14, "Trading Ho"; anything past
     * that is dropped. A null requisite throws NullPointerException.
     */
    Pair<String, String> splitRequisiteCentered(String requisite, int maxLength) {
        if (requisite.length() <= maxLength) {
            return Pair.of(centerRequisite(requisite, maxLength), "");
        }

        int pos = StringUtils.lastIndexOf(requisite.substring(0, maxLength), " ");
        int skip = 1;
        // No space found (-1) or a space at index 0: cut hard at maxLength and skip no character.
        if (pos < 1 || pos > maxLength) {
            pos = maxLength;
            skip = 0;
        }

        // StringUtils.substring clamps the end index, so a short remainder needs no length check.
        return Pair.of(
                centerRequisite(requisite.substring(0, pos), maxLength),
                centerRequisite(StringUtils.substring(requisite, pos + skip, pos + skip + maxLength), maxLength)
        );
    }

    private String centerRequisite(String str, int maxLength) {
        // Blank parts become an empty string rather than a line of spaces; StringUtils.center only
        // pads and never truncates.
        return StringUtils.isBlank(str)? "" : StringUtils.center(str, maxLength);
    }

    /**
     * The name must be set first, or the split throws NullPointerException.
     */
    public Pair<String, String> getOrganizationName(int maxLength) {
        return splitRequisiteCentered(name, maxLength);
    }

    public Pair<String, String> getOrganizationAddress(int maxLength) {
        return splitRequisiteCentered(address, maxLength);
    }

    public boolean isAutonomic() {
        return workModes.contains(WorkMode.AUTONOMIC);
    }

    public RegistrationData setAutomatNumber(String automatNumber) {
        this.automatNumber = automatNumber;
        return this;
    }

    public RegistrationData setQRCodeURL(String qrCodeURL) {
        this.qrCodeURL = qrCodeURL;
        return this;
    }

    public String getQRCodeURL() {
        return qrCodeURL;
    }

    public RegistrationData setFactoryNumber(String factoryNumber) {
        this.factoryNumber = factoryNumber;
        return this;
    }

    public RegistrationData setProvider(OfdProvider provider) {
        this.provider = provider;
        return this;
    }

    public RegistrationData setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }
}
