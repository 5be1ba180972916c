/*
 * Tests the Pirit packet layer: SentPacket encoding, PartialReadPacket parsing byte by byte into
 * ReadPacket, and how PiritConnector.sendRequest reacts to error replies. ScriptedPeer replaces
 * the connector's streams. Every written byte goes into a buffer; once a whole request frame is
 * in, the peer logs its command and fields and loads the next scripted reply as the input stream.
 * frame builds those replies in the layout the parser reads, with a correct or a deliberately
 * wrong checksum.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import static org.junit.jupiter.api.Assertions.*;
import static ru.cynelin.agent.fiscalprinter.connector.packets.Command.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.*;

class PiritProtocolTest {
    /**
     * Text fields are IBM866 in both directions, so each Cyrillic character in a frame takes one
     * byte.
     */
    private static final Charset CP866 = Charset.forName("IBM866");
    private static final HexFormat HEX = HexFormat.of();

    @Test
    void framesCarryIdCommandFieldsAndXorCrc() throws IOException {
        // 0x21 is the packet id put into the frame; the expected bytes pin the whole encoding, so
        // any change to framing, field separators or checksum breaks this assert.
        SentPacket key = new SentPacket(KEY_ACTIVATION, 0x21, new OutDataPacket(1).putStringValue("Ключ"));
        assertArrayEquals(HEX.parseHex("0250495249214141311c8aabeee71c033339"), key.toBytes());
        assertArrayEquals(HEX.parseHex("0250495249203030033231"),
                new SentPacket(GET_STATUS_AS_PING, 0x20, null).toBytes());

        byte[] frame = HEX.parseHex("0225413630308e8e8e1c203432201c1c034335");
        // parse checks isPacketComplete before every byte, so a packet reported complete too early
        // also fails here.
        ReadPacket reply = parse(frame);
        assertTrue(reply.isCRCValid());
        assertFalse(reply.hasError());
        assertEquals(GET_KKT_CASH_INFO, reply.getCommand());
        // A reply applies to a request only when both its packet id and its command match;
        // changing either one makes it inapplicable.
        assertTrue(reply.isApplicableFor(new SentPacket(GET_KKT_CASH_INFO, 0x25, null)));
        assertFalse(reply.isApplicableFor(new SentPacket(GET_KKT_CASH_INFO, 0x26, null)));
        assertFalse(reply.isApplicableFor(new SentPacket(GET_KKT_REGISTERED, 0x25, null)));
        // An unknown code maps to UNSUPPORTED rather than throwing.
        assertEquals(UNSUPPORTED, getCommand(0xFE));
        InDataPacket data = reply.getDataPacket();
        assertEquals(List.of("ООО", 42, 3), List.of(data.getStringValue(0), data.getIntValue(1), data.getCountValue()));
        // Changing only the last checksum character must make the CRC check fail.
        frame[frame.length - 1] = '6';
        assertFalse(parse(frame).isCRCValid());
    }

    @Test
    void errorRepliesAreResolvedOrThrown() {
        // Error 1 on the first A9 sets off the requests the log below records: 06[1], then 13,
        // then 10 carrying back the two fields 13 returned, then A9 again, whose reply gives the
        // value 1.
        ScriptedPeer peer = new ScriptedPeer().reply("1").reply("0", "1", "5", "").reply("0", "010224", "103000")
                .reply("0").reply("0", "1");
        assertEquals(1, peer.sendRequest(GET_KKT_REGISTERED).getIntValue(0));
        assertEquals(List.of("A9[]", "06[1]", "13[]", "10[010224, 103000]", "A9[]"), peer.requests);

        peer.requests.clear();
        // Error 3 is not recovered: after a single 06 request the connector throws. The exception
        // takes its code from the first reply and its message from the third field of the 06
        // reply.
        peer.reply("3").reply("0", "1", "7", "Неверный ключ активации");
        FiscalPrinterException e = assertThrows(FiscalPrinterException.class,
                () -> peer.sendRequest(KEY_ACTIVATION, new OutDataPacket(1).putStringValue("K")));
        assertEquals("Неверный ключ активации", e.getMessage());
        assertEquals(3, e.getErrorCode());
        assertEquals(List.of("AA[1, K]", "06[1]"), peer.requests);

        // With every reply's checksum wrong, sendRequest must throw rather than return data.
        peer.badCrc = true;
        peer.reply("0", "1");
        assertThrows(FiscalPrinterException.class, () -> peer.sendRequest(GET_KKT_REGISTERED));
    }

    private static ReadPacket parse(byte[] frame) throws IOException {
        PartialReadPacket packet = new PartialReadPacket();
        for (byte b : frame) {
            assertFalse(packet.isPacketComplete());
            // append takes an unsigned value, so the signed byte is masked; byte 0x8E would
            // otherwise arrive as -114 instead of 142.
            packet.append(b & 0xFF);
        }
        assertTrue(packet.isPacketComplete());
        return packet.toCompletePacket();
    }

    /**
     * Layout: 0x02, the raw id byte, command and error each as two uppercase hex digits, each
     * field followed by 0x1C, then 0x03, then the XOR of every byte after 0x02 as two hex digits.
     * For example, command 0xA9 with error 0 is written as "A900".
     */
    private static byte[] frame(int id, int command, int error, boolean goodCrc, String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(id);
        out.writeBytes(String.format("%02X%02X", command, error).getBytes(CP866));
        for (String field : fields) {
            out.writeBytes(field.getBytes(CP866));
            out.write(0x1C);
        }
        out.write(3);
        byte[] bytes = out.toByteArray();
        // Starting the XOR at 1 instead of 0 flips its lowest bit, so a bad frame differs from a
        // good one only in its checksum.
        int crc = goodCrc ? 0 : 1;
        for (int i = 1; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xFF;
        }
        out.writeBytes(String.format("%02X", crc).getBytes(CP866));
        return out.toByteArray();
    }

    /** The device end of the streams: each request frame gets the next scripted reply. */
    private static class ScriptedPeer extends PiritConnector {
        final List<String> requests = new ArrayList<>();
        final Deque<String[]> script = new ArrayDeque<>();
        /**
         * Request bytes gather here until a frame ends. in starts as an empty stream, so a read
         * before any request meets end of stream.
         */
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream in = InputStream.nullInputStream();
        boolean badCrc;

        /** The error code, then the fields. */
        ScriptedPeer reply(String... errorAndFields) {
            script.add(errorAndFields);
            return this;
        }

        @Override
        InputStream in() {
            return in;
        }

        @Override
        OutputStream out() {
            // Each call returns a new stream, but all of them write into the one request buffer.
            return new OutputStream() {
                @Override
                public void write(int b) {
                    request.write(b);
                    byte[] r = request.toByteArray();
                    // A frame is complete when the byte three from the end is 0x03, leaving the
                    // two checksum characters after it. The length check skips the fixed header,
                    // in which the id is byte 5 and the command is bytes 6 and 7.
                    if (r.length > 8 && r[r.length - 3] == 3) {
                        request.reset();
                        List<String> fields = new ArrayList<>();
                        for (int i = 8, start = 8; i < r.length - 3; i++) {
                            if (r[i] == 0x1C) {
                                fields.add(new String(r, start, i - start, CP866));
                                start = i + 1;
                            }
                        }
                        String command = new String(r, 6, 2, CP866);
                        requests.add(command + fields);
                        // remove throws once the script is empty, so the test fails if the
                        // connector sends more requests than were scripted.
                        String[] reply = script.remove();
                        in = new ByteArrayInputStream(frame(r[5] & 0xFF, Integer.parseInt(command, 16),
                                Integer.parseInt(reply[0]), !badCrc, Arrays.copyOfRange(reply, 1, reply.length)));
                    }
                }
            };
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean connected() {
            return true;
        }
    }
}
