/*
 * Mutable holder for the FN number and the FN and KKT registration flags, filled through setters
 * that return this so calls can chain. toString prints all three values for logs.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

/**
 * FN identification and registration flags as read from the device.
 */
public class KKTInfo {
    private String fnNumber;
    private boolean fnRegistered;
    private boolean kktRegistered;

    public String getFnNumber() {
        return fnNumber;
    }

    public KKTInfo setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public KKTInfo setFnRegistered(boolean fnRegistered) {
        this.fnRegistered = fnRegistered;
        return this;
    }

    public KKTInfo setKktRegistered(boolean kktRegistered) {
        this.kktRegistered = kktRegistered;
        return this;
    }

    /**
     * The device reports no FN registry name, so there is none to return.
     */
    public String getFnRegistryName() {
        return null;
    }

    @Override
    public String toString() {
        return "KKTInfo{" +
                "fnNumber='" + fnNumber + '\'' +
                ", fnRegistered=" + fnRegistered +
                ", kktRegistered=" + kktRegistered +
                '}';
    }
}
