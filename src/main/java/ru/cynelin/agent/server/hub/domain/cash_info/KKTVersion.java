/*
 * Versions entry of type KKT that also records the firmware type, so two reports that differ only
 * in firmware type are unequal.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

import ru.cynelin.semver.Version;

/**
 * Firmware version of the KKT: {"type": "KKT", "version": "665.2.0", "firmwareType": "fm16"}.
 */
public class KKTVersion extends SoftwareVersion {

    private String firmwareType;

    public KKTVersion(Version firmwareVersion, String firmwareType) {
        // Objects.toString with a null default keeps the version null when no firmware version is
        // known, rather than storing the text "null".
        super("KKT", Objects.toString(firmwareVersion, null));
        this.firmwareType = firmwareType;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already requires the same runtime class and && short-circuits, so the cast
        // runs only for a KKTVersion.
        return super.equals(o) && Objects.equals(firmwareType, ((KKTVersion) o).firmwareType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), firmwareType);
    }
}
