/*
 * Mutable holder for the registration data read from the device, filled through chained setters.
 * The tax and work mode sets start empty, but the setters store whatever set they are given
 * without copying it, so later changes by the caller show here. getOfdFullAddress builds the
 * display address from the provider.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

/**
 * Registration parameters as read from the device. The OFD provider is null when autonomic.
 */
public class KKTRegistrationInfo {
    private String registryNumber;
    private boolean autonomic;
    /**
     * Starts as an empty EnumSet, so the getter returns null only after a setter has stored null.
     */
    private Set<TaxMode> taxModes = EnumSet.noneOf(TaxMode.class);
    private Set<WorkMode> workMode = EnumSet.noneOf(WorkMode.class);
    private OfdProvider ofdProvider;

    public String getRegistryNumber() {
        return registryNumber;
    }

    public KKTRegistrationInfo setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }

    public boolean isAutonomic() {
        return autonomic;
    }

    public KKTRegistrationInfo setAutonomic(boolean autonomic) {
        this.autonomic = autonomic;
        return this;
    }

    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }

    public KKTRegistrationInfo setTaxModes(Set<TaxMode> taxModes) {
        this.taxModes = taxModes;
        return this;
    }

    public Set<WorkMode> getWorkMode() {
        return workMode;
    }

    public KKTRegistrationInfo setWorkMode(Set<WorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }

    public OfdProvider getOfdProvider() {
        return ofdProvider;
    }

    public KKTRegistrationInfo setOfdProvider(OfdProvider ofdProvider) {
        this.ofdProvider = ofdProvider;
        return this;
    }

    /**
     * "host:port" of the OFD server, or the provider URL when no host is known; null without a
     * provider.
     */
    public String getOfdFullAddress() {
        if (ofdProvider == null) {
            return null;
        }
        // Blank covers null, empty and whitespace, so a provider known only by URL falls back to
        // that URL.
        if (StringUtils.isBlank(ofdProvider.getHost())) {
            return ofdProvider.getUrl();
        }
        // Host and port are joined with a colon, and neither value is checked.
        return ofdProvider.getHost() + ":" + ofdProvider.getPort();
    }

    @Override
    public String toString() {
        return "KKTRegistrationInfo{" +
                "registryNumber='" + registryNumber + '\'' +
                ", autonomic=" + autonomic +
                ", taxModes=" + taxModes +
                ", workMode=" + workMode +
                ", ofdProvider=" + ofdProvider +
                '}';
    }
}
