/*
 * Mutable holder of the shop's legal name, INN and two address fields, filled through setters that
 * return this so calls can chain. Nothing is validated: any field may be null or empty, and
 * toString prints a null field as null.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

/**
 * Shop requisites as stored in the device.
 */
public class ShopInfo {
    private String legalName;
    private String address;
    private String inn;
    private String realAddress;

    public String getLegalName() {
        return legalName;
    }

    public ShopInfo setLegalName(String legalName) {
        this.legalName = legalName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public ShopInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public ShopInfo setInn(String inn) {
        this.inn = inn;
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
    public String toString() {
        return "ShopInfo{" +
                "legalName='" + legalName + '\'' +
                ", address='" + address + '\'' +
                ", inn='" + inn + '\'' +
                ", realAddress='" + realAddress + '\'' +
                '}';
    }
}
