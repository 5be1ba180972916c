/*
 * Converts device work-mode masks to sets of modes and back, and finds agent-type constants by
 * name; bits 6 and 7 have no constant.
 */
package ru.cynelin.agent.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * KKT work modes and agent types; each has its bit in the device's work-mode mask. Bits 8 and up
 * are agent types.
 */
public enum WorkMode {
    ENCRYPTION(0),
    AUTONOMIC(1),
    AUTOMATIC(2),
    SERVICES(3),
    BSO(4),
    INTERNET(5),
    BANK_PAYMENT_AGENT(8),
    BANK_PAYMENT_SUBAGENT(9),
    PAYMENT_AGENT(10),
    PAYMENT_SUBAGENT(11),
    ATTORNEY(12),
    COMMISSION_AGENT(13),
    AGENT(14);

    private static final int FIRST_AGENT_BIT = 8;

    private final int bit;

    WorkMode(int bit) {
        this.bit = bit;
    }

    /**
     * Unmapped bits such as 6 and 7 are dropped: mask 0x0101 gives ENCRYPTION and
     * BANK_PAYMENT_AGENT.
     */
    public static Set<WorkMode> forMask(int mask) {
        Set<WorkMode> result = EnumSet.noneOf(WorkMode.class);
        for (WorkMode mode : values()) {
            if ((mask & (1 << mode.bit)) != 0) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * Inverse of forMask.
     */
    public static int toMask(Set<WorkMode> modes) {
        // Example: {AUTONOMIC, AGENT} gives 2 | 16384 = 16386.
        int mask = 0;
        for (WorkMode mode : modes) {
            mask |= 1 << mode.bit;
        }
        return mask;
    }

    /**
     * The agent constant named by type, or null when type names no agent mode.
     */
    public static WorkMode fromAgentType(String type) {
        for (WorkMode mode : values()) {
            // The bit check keeps non-agent names such as ENCRYPTION from matching; the name
            // comparison is case-sensitive, and a null type matches nothing.
            if (mode.bit >= FIRST_AGENT_BIT && mode.name().equals(type)) {
                return mode;
            }
        }
        return null;
    }
}
