/*
 * Immutable result of parsing one reply. It holds both the CRC the printer sent and the one
 * computed locally, so the caller decides what to do on a mismatch. PacketStack pairs it with a
 * queued SentPacket through isApplicableFor, and callers reach the reply fields through
 * getDataPacket.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.util.Collections;

/**
 * A reply frame: STX, packet id byte, command (2 hex chars), error code (2 hex chars), fields each
 * closed by 0x1C, ETX, CRC (2 hex chars, same XOR rule as requests).
 */
public class ReadPacket {
    /**
     * Stands for a single ACK or NAK byte. It matches no request and carries no error.
     */
    public static final ReadPacket ACK = new ReadPacket(-1, -1, 0, new InDataPacket(Collections.emptyList()), 0, 0);

    private final int packetId;
    private final int commandCode;
    private final int errorCode;
    private final InDataPacket dataPacket;
    private final int receivedCRC;
    private final int calculatedCRC;

    /**
     * Package-private, so instances are built inside this package, as PartialReadPacket and the
     * ACK constant do.
     */
    ReadPacket(int packetId, int commandCode, int errorCode, InDataPacket dataPacket, int receivedCRC, int calculatedCRC) {
        this.packetId = packetId;
        this.commandCode = commandCode;
        this.errorCode = errorCode;
        this.dataPacket = dataPacket;
        this.receivedCRC = receivedCRC;
        this.calculatedCRC = calculatedCRC;
    }

    /**
     * Matches on packet id and command code, so replies to cloned commands (which share the code
     * of their origin) match too.
     */
    public boolean isApplicableFor(SentPacket sentPacket) {
        // ACK is excluded by reference, so only that shared constant is skipped; any other packet
        // is compared field by field.
        return this != ACK &&
                packetId == sentPacket.getPacketId() &&
                commandCode == sentPacket.getCommand().getCode();
    }

    public boolean hasError() {
        // ACK carries error 0, so it never reports an error; any non-zero device code makes this
        // true.
        return errorCode != 0;
    }

    public boolean isCRCValid() {
        // ACK holds 0 for both CRC values, so it always passes this check.
        return receivedCRC == calculatedCRC;
    }

    public int getCalculatedCRC() {
        return calculatedCRC;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The original command for the code; never a clone.
     */
    public Command getCommand() {
        return Command.getCommand(commandCode);
    }

    public InDataPacket getDataPacket() {
        return dataPacket;
    }

    @Override
    public String toString() {
        // ACK is detected by reference, so it prints as a tag instead of its -1 id and command.
        if (this == ACK) {
            return "ReadPacket{ACK}";
        }
        return "ReadPacket{" +
                "packetId=" + packetId +
                ", command=" + String.format("%02X", commandCode) +
                ", errorCode=" + errorCode +
                ", data=" + dataPacket +
                ", crc=" + String.format("%02X", receivedCRC) +
                '}';
    }
}
