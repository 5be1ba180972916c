/*
 * Shift state sent with the counters; ofBoolean maps true to OPEN and false to CLOSED.
 */
package ru.cynelin.agent.server.hub.domain.counters;

public enum ShiftStatus {
    OPEN, CLOSED;

    public static ShiftStatus ofBoolean(boolean shiftOpen) {
        return shiftOpen ? OPEN : CLOSED;
    }
}
