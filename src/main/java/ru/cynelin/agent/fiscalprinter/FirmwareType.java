/*
 * Maps each firmware type name to its capabilities: whether it can be upgraded, the lowest
 * firmware id with TCP support, the version from which the new registration flow applies, and its
 * update product. UNKNOWN has none of these, so every capability check on it returns false.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

public enum FirmwareType {
    fm16(true, 670, Version.of(665, 2), UpdateProduct.FM16_FIRMWARE),
    pirit2f(true, 570, Version.of(565, 2), UpdateProduct.PIRIT_FIRMWARE),
    UNKNOWN;

    private final boolean upgradable;
    private final Integer tcpSupported;
    private Version newRegistrationVersion;
    private UpdateProduct updateProduct;

    FirmwareType() {
        this(false, null, null, null);
    }

    FirmwareType(boolean upgradable, Integer tcpSupported, Version newRegistrationVersion, UpdateProduct updateProduct) {
        this.upgradable = upgradable;
        this.tcpSupported = tcpSupported;
        this.newRegistrationVersion = newRegistrationVersion;
        this.updateProduct = updateProduct;
    }

    /**
     * valueOf is case-sensitive and throws for a name that matches no constant or for null. Both
     * cases return UNKNOWN.
     */
    public static FirmwareType getByName(String name) {
        try {
            return FirmwareType.valueOf(name);
        } catch (Exception e) {
            return FirmwareType.UNKNOWN;
        }
    }

    public boolean isUpgradable() {
        return upgradable;
    }

    public boolean isTcpSupported(int firmwareId) {
        return tcpSupported != null && tcpSupported <= firmwareId;
    }

    /**
     * For fm16, a version equal to or above Version.of(665, 2) gives true. For UNKNOWN the null
     * tcpSupported makes it false before the comparison runs.
     */
    public boolean newRegistrationVersion(Version version) {
        return tcpSupported != null && newRegistrationVersion.compareTo(version) <= 0;
    }

    public UpdateProduct getUpdateProduct() {
        return updateProduct;
    }
}
