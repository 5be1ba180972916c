/*
 * Turns one request into the exact bytes sent to the printer. Its packet id comes from
 * PacketIdGenerator, and PacketStack matches replies against this object by id and command code.
 * The constants and the crc routine here are reused by PartialReadPacket when it reads replies.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A request frame:
 * STX, password "PIRI", packet id byte, command as 2 uppercase hex chars, fields each closed by
 * 0x1C, ETX, then the CRC as 2 uppercase hex chars. The CRC is the XOR of every byte after STX up
 * to and including ETX. Text is CP866.
 */
public class SentPacket {
    static final int STX = 0x02;
    static final int ETX = 0x03;
    static final int FS = 0x1C;
    /**
     * IBM866 is Java's name for CP866; if the runtime lacks it, Charset.forName throws and the
     * class fails to initialise.
     */
    static final Charset CHARSET = Charset.forName("IBM866");
    private static final String PASSWORD = "PIRI";

    private final Command command;
    private final int packetId;
    private final OutDataPacket dataPacket;

    /**
     * dp may be null for a request without data.
     */
    public SentPacket(Command command, int packetId, OutDataPacket dp) {
        this.command = command;
        this.packetId = packetId;
        this.dataPacket = dp;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.writeBytes(PASSWORD.getBytes(StandardCharsets.US_ASCII));
        // The id is written as one raw byte, not as hex; ByteArrayOutputStream.write keeps only
        // the low 8 bits.
        out.write(packetId);
        // For example, code 0x21 goes out as the two characters "21".
        out.writeBytes(toHex(command.getCode()));
        if (dataPacket != null) {
            dataPacket.writeTo(out);
        }
        out.write(ETX);
        // The snapshot is taken before the CRC is added, so the XOR covers password, id, code,
        // data and ETX, but not STX at index 0.
        byte[] frame = out.toByteArray();
        // For example, a CRC of 0x0A is written as "0A".
        out.writeBytes(toHex(crc(frame, 1, frame.length)));
        return out.toByteArray();
    }

    /**
     * XOR of bytes from index from (inclusive) to index to (exclusive).
     */
    static int crc(byte[] bytes, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= bytes[i] & 0xFF;
        }
        return crc;
    }

    static byte[] toHex(int value) {
        // Masking to 0..255 keeps the result at exactly two characters, even for negative or
        // larger values.
        return String.format("%02X", value & 0xFF).getBytes(StandardCharsets.US_ASCII);
    }

    public Command getCommand() {
        return command;
    }

    public int getPacketId() {
        return packetId;
    }

    @Override
    public String toString() {
        return "SentPacket{" +
                "command=" + command +
                ", code=" + String.format("%02X", command.getCode()) +
                ", packetId=" + packetId +
                ", data=" + dataPacket +
                '}';
    }
}
