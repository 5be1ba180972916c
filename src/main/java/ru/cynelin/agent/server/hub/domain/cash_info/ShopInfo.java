/*
 * Serializable description of a trading point, sent in the cash-info report and also held by
 * RegistrationTaskData. Fluent setters return this, and equality covers all five fields.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.Objects;

/** Информация о торговой точке */
public class ShopInfo implements Serializable {
    /**
     * A fixed id keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -1000L;

    /** Наименование торговой точки */
    private String shopName;
    /** Наименование организации */
    private String legalName;
    /** ИНН */
    private String inn;
    /** Адрес расчётов */
    private String address;
    /** Место расчётов */
    private String realAddress;

    /**
     * shopName has no getter, yet it still takes part in equals and hashCode.
     */
    public ShopInfo setShopName(String shopName) {
        this.shopName = shopName;
        return this;
    }

    public String getLegalName() {
        return legalName;
    }

    /**
     * Every setter accepts null, and nulls compare equal to nulls in equals.
     */
    public ShopInfo setLegalName(String legalName) {
        this.legalName = legalName;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public ShopInfo setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public ShopInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public ShopInfo setRealAddress(String realAddress) {
        this.realAddress = realAddress;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShopInfo that = (ShopInfo) o;
        // Shops that differ in any one of the five fields, even just the shop name, are unequal.
        return Objects.equals(shopName, that.shopName) &&
                Objects.equals(legalName, that.legalName) &&
                Objects.equals(inn, that.inn) &&
                Objects.equals(address, that.address) &&
                Objects.equals(realAddress, that.realAddress);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(shopName, legalName, inn, address, realAddress);
    }
}
