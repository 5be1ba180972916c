/*
 * Holds one firmware's numeric id with its detected type, version and support flags. It answers
 * capability questions by passing the id or the version to its FirmwareType. The type starts as
 * UNKNOWN, so both capability checks return false until a known type is set.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.semver.Version;

public class FiscalPrinterFirmware {

    private final int id;
    private FirmwareType type = FirmwareType.UNKNOWN;
    private Version version;
    private boolean needUpgrade;
    private boolean notSupported;

    public FiscalPrinterFirmware(int id) {
        this.id = id;
        // The version defaults to one built from the id alone until setVersion replaces it.
        this.version = Version.of(id);
    }

    public long getId() {
        return id;
    }

    public FirmwareType getType() {
        return type;
    }

    /**
     * These setters return this for chaining. setNotSupported does not.
     */
    public FiscalPrinterFirmware setType(FirmwareType type) {
        this.type = type;
        return this;
    }

    public Version getVersion() {
        return version;
    }

    public FiscalPrinterFirmware setVersion(Version version) {
        this.version = version;
        return this;
    }

    public boolean isNotSupported() {
        return notSupported;
    }

    public void setNotSupported(boolean notSupported) {
        this.notSupported = notSupported;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public FiscalPrinterFirmware setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
        return this;
    }

    @Override
    public String toString() {
        return "FiscalPrinterFirmware{" +
                "id=" + id +
                ", type=" + type +
                ", version=" + version +
                ", needUpgrade=" + needUpgrade +
                ", notSupported=" + notSupported +
                '}';
    }

    /**
     * Compares the raw id, not the version, with the type's TCP threshold. For example, fm16 with
     * id 670 passes and with id 669 does not.
     */
    public boolean isTcpSupported() {
        return type.isTcpSupported(id);
    }

    public boolean isNewRegistration() {
        return type.newRegistrationVersion(version);
    }
}
