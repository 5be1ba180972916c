/*
 * Collects the KKT state for the cash-info request through fluent setters that return this, so a
 * report is built in one chain. The nested ShopInfo, KKTInfo and version entries define
 * content-based equals, which is what makes it meaningful to compare two whole reports.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.cynelin.agent.server.domain.BaseRequestData;

/**
 * State of the KKT reported to the hub. equals and hashCode leave out localTime, the device clock,
 * so two reports of an unchanged KKT are equal and the second one is not sent.
 */
public class CashInfoRequestData implements BaseRequestData {

    /** Срок действия ФН */
    private LocalDateTime kktExpireDate;
    /** Время на ККТ */
    private ZonedDateTime localTime;
    private ShopInfo shopInfo;
    private KKTInfo kktInfo;
    /** Признак работы с ФН */
    private boolean isFN;
    private KKTRegistrationInfo kktRegistrationInfo;
    /**
     * Starts as an empty list, so addVersion needs no null check. List equality is positional, so
     * order matters: a report with AGENT then KKT is unequal to one with KKT then AGENT.
     */
    private List<SoftwareVersion> versions = new ArrayList<>();

    /**
     * Null is accepted and compares equal to another null.
     */
    public CashInfoRequestData setKktExpireDate(LocalDateTime kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
        return this;
    }

    public CashInfoRequestData setLocalTime(ZonedDateTime localTime) {
        this.localTime = localTime;
        return this;
    }

    public CashInfoRequestData setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
        return this;
    }

    public CashInfoRequestData setKktInfo(KKTInfo kktInfo) {
        this.kktInfo = kktInfo;
        return this;
    }

    /**
     * isFN is false unless set, and an unset flag equals an explicit false.
     */
    public CashInfoRequestData setIsFN(boolean isFN) {
        this.isFN = isFN;
        return this;
    }

    public CashInfoRequestData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
        this.kktRegistrationInfo = kktRegistrationInfo;
        return this;
    }

    /**
     * Duplicates are kept: adding the same entry twice lengthens the list and makes the report
     * unequal to one that holds the entry once.
     */
    public CashInfoRequestData addVersion(SoftwareVersion version) {
        versions.add(version);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CashInfoRequestData that = (CashInfoRequestData) o;
        // localTime is absent here and from hashCode alike, which keeps the two consistent.
        return isFN == that.isFN &&
                Objects.equals(kktExpireDate, that.kktExpireDate) &&
                Objects.equals(shopInfo, that.shopInfo) &&
                Objects.equals(kktInfo, that.kktInfo) &&
                Objects.equals(kktRegistrationInfo, that.kktRegistrationInfo) &&
                Objects.equals(versions, that.versions);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares; their order here does not affect
        // consistency with equals.
        return Objects.hash(kktExpireDate, shopInfo, kktInfo, isFN, kktRegistrationInfo, versions);
    }
}
