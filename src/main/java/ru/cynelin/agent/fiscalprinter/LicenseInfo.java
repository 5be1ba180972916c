/*
 * Describes one device license by its code, status bits, description and expiry date. Bit 0 of the
 * status marks activation and bit 1 separates active from expired. With both bits set the license
 * is active, with only bit 0 it is expired, and without bit 0 it is neither.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDate;
import java.util.Objects;

public class LicenseInfo {
    private final int status;
    private final Integer code; //код лицензии
    private final String description;
    private final LocalDate expireDate;

    public LicenseInfo(Integer code, int status, String description, LocalDate expireDate) {
        this.status = status;
        this.code = code;
        this.description = description;
        this.expireDate = expireDate;
    }

    public Integer getCode() {
        return code;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }

    /**
     * Equality and the hash use only the code and the expiry date. Two licenses that differ only
     * in status or description are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        return Objects.equals(code, that.code) &&
                Objects.equals(expireDate, that.expireDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, expireDate);
    }

    public String getDescription() {
        return description;
    }

    public boolean isActivated() {
        return PiritUtils.hasBit(status, 0); //бит активации
    }

    public boolean isActive() {
        return PiritUtils.hasBit(status, 0) && PiritUtils.hasBit(status, 1);
    }

    public boolean isExpired() {
        return PiritUtils.hasBit(status, 0) && !PiritUtils.hasBit(status, 1);
    }
}
