/*
 * Describes the KKT and its FN for the cash-info report and is built with fluent setters that
 * return this. Equality covers every field, including the license. A change to either flag, any
 * number, registry name, FFD version or activation therefore makes a new report unequal to the
 * last one.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

/** Сведения о ККТ и ФН */
public class KKTInfo {
    /** ФН зарегистрирован */
    private boolean fnRegistered;
    /** ККТ в фискальном режиме */
    private boolean kktRegistered;
    /** Заводской номер ККТ */
    private String kktFactoryNumber;
    /** Модель ККТ в реестре */
    private String kktRegistryName;
    /** Номер ФН */
    private String fnNumber;
    /** Модель ФН в реестре */
    private String fnRegistryName;
    /** Версия ФФД, например "1.05" */
    private String ffdVersion;
    /** Активированные лицензии */
    private License license;

    /**
     * Both flags are false unless set, and an unset flag equals an explicitly reported false.
     */
    public KKTInfo setFnRegistered(boolean fnRegistered) {
        this.fnRegistered = fnRegistered;
        return this;
    }

    public KKTInfo setKktRegistered(boolean kktRegistered) {
        this.kktRegistered = kktRegistered;
        return this;
    }

    /**
     * All string setters accept null, and two nulls compare equal in equals.
     */
    public KKTInfo setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
        return this;
    }

    public KKTInfo setKktRegistryName(String kktRegistryName) {
        this.kktRegistryName = kktRegistryName;
        return this;
    }

    public KKTInfo setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public KKTInfo setFnRegistryName(String fnRegistryName) {
        this.fnRegistryName = fnRegistryName;
        return this;
    }

    public KKTInfo setFfdVersion(String ffdVersion) {
        this.ffdVersion = ffdVersion;
        return this;
    }

    /**
     * The same License reference is kept. License in turn keeps the list it was given, so a later
     * change to that list changes what this object compares equal to.
     */
    public KKTInfo setLicense(License license) {
        this.license = license;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KKTInfo that = (KKTInfo) o;
        // The primitive flags are compared with == first, then the strings and the license with
        // Objects.equals.
        return fnRegistered == that.fnRegistered &&
                kktRegistered == that.kktRegistered &&
                Objects.equals(kktFactoryNumber, that.kktFactoryNumber) &&
                Objects.equals(kktRegistryName, that.kktRegistryName) &&
                Objects.equals(fnNumber, that.fnNumber) &&
                Objects.equals(fnRegistryName, that.fnRegistryName) &&
                Objects.equals(ffdVersion, that.ffdVersion) &&
                Objects.equals(license, that.license);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects hash alike.
        return Objects.hash(fnRegistered, kktRegistered, kktFactoryNumber, kktRegistryName, fnNumber,
                fnRegistryName, ffdVersion, license);
    }
}
