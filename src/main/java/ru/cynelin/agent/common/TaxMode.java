/*
 * Maps between device tax-mode masks and sets of tax systems: forMask reads the bits and toMask
 * sets them.
 */
package ru.cynelin.agent.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tax systems; each has its bit in the device's tax-mode mask.
 */
public enum TaxMode {
    COMMON(0),
    SIMPLIFIED_INCOME(1),
    SIMPLIFIED_INCOME_MINUS_EXPENSE(2),
    UNIFIED_IMPUTED(3),
    AGRICULTURAL(4),
    PATENT(5);

    private final int bit;

    TaxMode(int bit) {
        this.bit = bit;
    }

    /**
     * Bits with no constant are dropped; for mask 5 (binary 101) the result holds COMMON and
     * SIMPLIFIED_INCOME_MINUS_EXPENSE, iterated in declaration order as EnumSet does.
     */
    public static Set<TaxMode> forMask(int mask) {
        Set<TaxMode> result = EnumSet.noneOf(TaxMode.class);
        for (TaxMode mode : values()) {
            if ((mask & (1 << mode.bit)) != 0) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * Inverse of forMask.
     */
    public static int toMask(Set<TaxMode> modes) {
        // For {SIMPLIFIED_INCOME, PATENT} this gives 2 | 32 = 34; an empty set gives 0.
        int mask = 0;
        for (TaxMode mode : modes) {
            mask |= 1 << mode.bit;
        }
        return mask;
    }
}
