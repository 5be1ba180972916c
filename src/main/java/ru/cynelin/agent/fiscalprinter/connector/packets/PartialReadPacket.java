/*
 * Fed one byte at a time; once isPacketComplete is true, toCompletePacket parses the header,
 * fields and both CRC values into a ReadPacket. ETX is recognised only after the six header bytes
 * have arrived, and the frame ends two bytes after it. The packet does not judge the CRC; the
 * caller compares the two values through ReadPacket.isCRCValid.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the bytes of one reply frame, STX included, until ETX and the two CRC chars are in.
 */
public class PartialReadPacket {
    /** STX, id, command (2), error (2) */
    private static final int HEADER_LENGTH = 6;
    private static final int CRC_LENGTH = 2;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Position of the first ETX after the header, or -1 until one arrives; a later ETX does not
     * move it.
     */
    private int etxIndex = -1;

    public void append(int b) {
        // The packet id (0x20..0xF0) and the hex chars never equal ETX, and neither does text.
        if (etxIndex < 0 && b == SentPacket.ETX && bytes.size() >= HEADER_LENGTH) {
            etxIndex = bytes.size();
        }
        bytes.write(b);
    }

    public boolean isPacketComplete() {
        // For example, ETX at index 9 needs 12 bytes, with the CRC at indexes 10 and 11; extra
        // bytes after that still count as complete.
        return etxIndex >= 0 && bytes.size() >= etxIndex + 1 + CRC_LENGTH;
    }

    public boolean isEmpty() {
        return bytes.size() == 0;
    }

    public ReadPacket toCompletePacket() throws IOException {
        byte[] frame = bytes.toByteArray();
        // Checking completeness first keeps the CRC read inside the array, and a frame that does
        // not start with STX is rejected.
        if (!isPacketComplete() || frame[0] != SentPacket.STX) {
            throw new IOException("Malformed packet: " + toString());
        }
        try {
            int packetId = frame[1] & 0xFF;
            int commandCode = parseHex(frame, 2);
            int errorCode = parseHex(frame, 4);

            List<String> values = new ArrayList<>();
            int start = HEADER_LENGTH;
            // Only text closed by FS becomes a field, so any bytes between the last FS and ETX are
            // dropped.
            for (int i = HEADER_LENGTH; i < etxIndex; i++) {
                if (frame[i] == SentPacket.FS) {
                    values.add(new String(frame, start, i - start, SentPacket.CHARSET));
                    start = i + 1;
                }
            }

            int receivedCRC = parseHex(frame, etxIndex + 1);
            // The XOR runs from the byte after STX through ETX inclusive, the same span SentPacket
            // uses for requests.
            int calculatedCRC = SentPacket.crc(frame, 1, etxIndex + 1);
            return new ReadPacket(packetId, commandCode, errorCode, new InDataPacket(values), receivedCRC, calculatedCRC);
        } catch (NumberFormatException e) {
            throw new IOException("Malformed packet: " + toString(), e);
        }
    }

    private static int parseHex(byte[] frame, int index) {
        return Integer.parseInt(new String(frame, index, 2, StandardCharsets.US_ASCII), 16);
    }

    /**
     * The raw frame as characters.
     */
    @Override
    public String toString() {
        return new String(bytes.toByteArray(), SentPacket.CHARSET);
    }
}
