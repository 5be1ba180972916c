/*
 * Lists FFD versions, each with a numeric id and a version label; capability checks use
 * declaration order or the id.
 */
package ru.cynelin.agent.common;

import java.util.stream.Stream;

import lombok.Getter;

public enum FFDVersion {
    NON_FFD(0, "0"),
    FFD_v1_0(1, "1.0"),
    FFD_v1_05(2, "1.05"),
    FFD_v1_1(3, "1.1");

    @Getter
    private final int id;
    @Getter
    private final String version;

    FFDVersion(int id, String version) {
        this.id = id;
        this.version = version;
    }

    /**
     * Unknown ids fall back to FFD_v1_0, not NON_FFD.
     */
    public static FFDVersion forId(int id) {
        return Stream.of(values())
                .filter(f -> f.id == id)
                .findAny()
                .orElse(FFD_v1_0);
    }

    /**
     * Relies on declaration order, so the constants must stay sorted from oldest to newest.
     */
    public boolean isSupported(FFDVersion version) {
        return compareTo(version) >= 0;
    }

    public boolean isRequiredPaymentPlace() {
        return id > 1;
    }
}
