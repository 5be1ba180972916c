/*
 * Read-only view over the text fields of one reply, built from the frame bytes by
 * PartialReadPacket. Each getter converts its field on every call, trimming padding first for
 * numbers, dates and times. Dates and times use the same ddMMyy and HHmmss formatters as
 * OutDataPacket.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Reply data fields, indexed from 0. Parse failures and missing indexes throw unchecked
 * exceptions.
 */
public class InDataPacket {
    private final List<String> values;

    /**
     * Keeps the list it is given as is; the constructor is package-private, so replies are built
     * inside this package.
     */
    InDataPacket(List<String> values) {
        this.values = values;
    }

    public int getCountValue() {
        return values.size();
    }

    /**
     * The raw text, padding included.
     */
    public String getStringValue(int index) {
        return values.get(index);
    }

    /**
     * Null for an empty or absent field.
     */
    public String getStringValueNull(int index) {
        // This is the only getter that checks bounds, so an index past the end gives null instead
        // of IndexOutOfBoundsException. A field of spaces is not empty and is returned unchanged.
        if (index < 0 || index >= values.size() || values.get(index).isEmpty()) {
            return null;
        }
        return values.get(index);
    }

    public int getIntValue(int index) {
        // Trimming removes padding, but an empty field still throws NumberFormatException.
        return Integer.parseInt(values.get(index).trim());
    }

    public long getLongValue(int index) {
        return Long.parseLong(values.get(index).trim());
    }

    /**
     * Decimal with a dot, e.g. "125.50".
     */
    public double getDoubleValue(int index) {
        return Double.parseDouble(values.get(index).trim());
    }

    /**
     * Date as ddMMyy.
     */
    public LocalDate getDateValue(int index) {
        return LocalDate.parse(values.get(index).trim(), OutDataPacket.DATE_FORMAT);
    }

    /**
     * Date (ddMMyy) and time (HHmmss) from two fields.
     */
    public LocalDateTime getDateAndTimeValues(int dateIndex, int timeIndex) {
        // The time field is trimmed too and must parse as HHmmss; if either field fails, the whole
        // call throws.
        return LocalDateTime.of(getDateValue(dateIndex),
                LocalTime.parse(values.get(timeIndex).trim(), OutDataPacket.TIME_FORMAT));
    }

    @Override
    public String toString() {
        return "InDataPacket" + values;
    }
}
