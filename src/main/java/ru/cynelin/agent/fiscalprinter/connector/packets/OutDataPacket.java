/*
 * Builds the data part of a request one field at a time; SentPacket calls writeTo to place the
 * fields between the command code and ETX. The put methods return this so calls can chain, and
 * clear lets one instance be reused.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Request data: text fields, each written in CP866 and closed by the field separator 0x1C.
 */
public class OutDataPacket {
    /**
     * Package-private so that InDataPacket parses replies with the same formats.
     */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("ddMMyy");
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

    private final List<String> values = new ArrayList<>();

    public OutDataPacket() {
    }

    /**
     * One int field, usually a sub-command number.
     */
    public OutDataPacket(int value) {
        // For example, new OutDataPacket(4) writes the byte "4" followed by 0x1C.
        putIntValue(value);
    }

    /**
     * Two fields: date (ddMMyy) and time (HHmmss).
     */
    public OutDataPacket(LocalDateTime dateTime) {
        putStringValue(dateTime.format(DATE_FORMAT));
        putStringValue(dateTime.format(TIME_FORMAT));
    }

    public OutDataPacket putIntValue(int value) {
        values.add(String.valueOf(value));
        return this;
    }

    /**
     * A null value is written as an empty field.
     */
    public OutDataPacket putStringValue(String value) {
        values.add(StringUtils.defaultString(value));
        return this;
    }

    public void clear() {
        values.clear();
    }

    void writeTo(ByteArrayOutputStream out) {
        for (String value : values) {
            // Every field, including the last, is closed by FS, so an empty packet writes nothing
            // and one empty field writes just 0x1C.
            out.writeBytes(value.getBytes(SentPacket.CHARSET));
            out.write(SentPacket.FS);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
