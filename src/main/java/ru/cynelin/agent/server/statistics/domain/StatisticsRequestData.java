/*
 * Holds the data payload of a statistics request as a mutable bean. Each setter returns this, so
 * the bridge can build it in one chained expression. Fields left unset keep their defaults: null
 * for object types, false for useFn and 0 for cashNumber.
 */
package ru.cynelin.agent.server.statistics.domain;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.server.domain.BaseRequestData;

public class StatisticsRequestData implements BaseRequestData {
    private String deviceFactoryNumber;    // Заводской номер ФР
    private String kktFactoryNumber;    // Заводской номер ККТ
    private Long firmwareId;       // ID прошивки
    /**
     * Primitive, so it can never be null; unset means false, unlike the nullable isKktRegistered.
     */
    private boolean useFn;    // признак фискального накопителя
    private Boolean isKktRegistered;    // признак зарегистрирована ли касса
    /**
     * Jackson writes this LocalDateTime as a string using only the date pattern, so the time of
     * day is dropped from the output.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDateTime kktActivationDate;    // дата активации ККТ
    private LocalDate kktExpireDate;    // дата окончания ФН
    private String ofdAddress;    // адрес ОФД
    private Set<TaxMode> taxMode;    // Налоговые системы
    private Set<WorkMode> workMode;    // Режим работы
    private String shopName;    // Наименование ТТ
    private String shopAddress;    // адрес ТТ
    private String shopOrganization;    // Название организации
    private String inn;    // ИНН
    private String kpp;    // КПП
    /**
     * Primitive; stays 0 unless setCashNumber is called.
     */
    private long cashNumber;    // Номер кассы
    private Long freeSpace; // свободное место на устройстве
    private String version; // версия сервиса
    private String product; // идентификатор продукта
    private String firmwareVersion; // версия прошивки
    private SystemInfo systemInfo; // информация о системе
    private String realAddress; // реальный адрес
    private StatisticsLicense license; // информация о лицензиях
    private String kabinetUser; // информация о пользователе в кабинете

    /**
     * The bridge calls this after the chained build, passing a list built from the activated
     * licences.
     */
    public StatisticsRequestData setLicense(StatisticsLicense license) {
        this.license = license;
        return this;
    }

    public StatisticsRequestData setDeviceFactoryNumber(String deviceFactoryNumber) {
        this.deviceFactoryNumber = deviceFactoryNumber;
        return this;
    }

    public StatisticsRequestData setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
        return this;
    }

    public StatisticsRequestData setFirmwareId(Long firmwareId) {
        this.firmwareId = firmwareId;
        return this;
    }

    public StatisticsRequestData setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public StatisticsRequestData setUseFn(boolean useFn) {
        this.useFn = useFn;
        return this;
    }

    /**
     * Assigns the field isKktRegistered, whose name keeps the is prefix that the setter drops. A
     * null argument is stored as null, which is distinct from false.
     */
    public StatisticsRequestData setKktRegistered(Boolean kktRegistered) {
        isKktRegistered = kktRegistered;
        return this;
    }

    public StatisticsRequestData setKktActivationDate(LocalDateTime kktActivationDate) {
        this.kktActivationDate = kktActivationDate;
        return this;
    }

    public StatisticsRequestData setKktExpireDate(LocalDate kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
        return this;
    }

    public StatisticsRequestData setOfdAddress(String ofdAddress) {
        this.ofdAddress = ofdAddress;
        return this;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show up here;
     * setWorkMode behaves the same way.
     */
    public StatisticsRequestData setTaxMode(Set<TaxMode> taxMode) {
        this.taxMode = taxMode;
        return this;
    }

    public StatisticsRequestData setWorkMode(Set<WorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }

    public StatisticsRequestData setShopName(String shopName) {
        this.shopName = shopName;
        return this;
    }

    public StatisticsRequestData setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
        return this;
    }

    public StatisticsRequestData setShopOrganization(String shopOrganization) {
        this.shopOrganization = shopOrganization;
        return this;
    }

    public StatisticsRequestData setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public StatisticsRequestData setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }

    public StatisticsRequestData setCashNumber(long cashNumber) {
        this.cashNumber = cashNumber;
        return this;
    }

    public StatisticsRequestData setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public StatisticsRequestData setVersion(String version) {
        this.version = version;
        return this;
    }

    public StatisticsRequestData setProduct(String product) {
        this.product = product;
        return this;
    }

    public StatisticsRequestData setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
        return this;
    }

    public StatisticsRequestData setRealAddress(String realAddress) {
        this.realAddress = realAddress;
        return this;
    }

    /**
     * realAddress and kabinetUser are the only fields with getters here; every other field is
     * reachable only through its setter.
     */
    public String getRealAddress() {
        return realAddress;
    }

    public String getKabinetUser() {
        return kabinetUser;
    }

    /**
     * The bridge passes null here when the KKT is not registered.
     */
    public StatisticsRequestData setKabinetUser(String kabinetUser) {
        this.kabinetUser = kabinetUser;
        return this;
    }

}
