/*
 * Plain mutable holder for shift totals and shift state, filled through setters; every field is
 * primitive, so a fresh object reads as zero sums, no unsent documents and a closed shift until it
 * is set.
 */
package ru.cynelin.agent.common;

/**
 * Shift totals read from the device. Sums are in kopecks.
 */
public class LiteShiftCounters {
    /**
     * Kopecks fit a long with no rounding: 1234.56 roubles are stored as 123456.
     */
    private long sumCashPurchase;
    private long sumCashlessPurchase;
    private long sumCashReturn;
    private long sumCashlessReturn;
    private long sumCashEnd;
    /**
     * A count, not a sum in kopecks, though it shares the long type of the sums.
     */
    private long unsentOfdDocumentsCount;
    private boolean shiftOpen;

    public long getSumCashPurchase() {
        return sumCashPurchase;
    }

    public void setSumCashPurchase(long sumCashPurchase) {
        this.sumCashPurchase = sumCashPurchase;
    }

    public long getSumCashlessPurchase() {
        return sumCashlessPurchase;
    }

    public void setSumCashlessPurchase(long sumCashlessPurchase) {
        this.sumCashlessPurchase = sumCashlessPurchase;
    }

    public long getSumCashReturn() {
        return sumCashReturn;
    }

    public void setSumCashReturn(long sumCashReturn) {
        this.sumCashReturn = sumCashReturn;
    }

    public long getSumCashlessReturn() {
        return sumCashlessReturn;
    }

    public void setSumCashlessReturn(long sumCashlessReturn) {
        this.sumCashlessReturn = sumCashlessReturn;
    }

    public long getSumCashEnd() {
        return sumCashEnd;
    }

    public void setSumCashEnd(long sumCashEnd) {
        this.sumCashEnd = sumCashEnd;
    }

    public long getUnsentOfdDocumentsCount() {
        return unsentOfdDocumentsCount;
    }

    public void setUnsentOfdDocumentsCount(long unsentOfdDocumentsCount) {
        this.unsentOfdDocumentsCount = unsentOfdDocumentsCount;
    }

    public boolean isShiftOpen() {
        return shiftOpen;
    }

    public void setShiftOpen(boolean shiftOpen) {
        this.shiftOpen = shiftOpen;
    }
}
