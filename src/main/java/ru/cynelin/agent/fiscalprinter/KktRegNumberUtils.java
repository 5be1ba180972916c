/*
 * Validates a 16-digit KKT registration number against the INN and factory number by recomputing
 * its 6-digit check value.
 */
package ru.cynelin.agent.fiscalprinter;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Check of the KKT registration number issued by the tax service.
 */
public final class KktRegNumberUtils {

    private KktRegNumberUtils() {
    }

    /**
     * The number has 16 digits: a 10-digit ordinal and a 6-digit check value. The check value is
     * CRC-16/CCITT (poly 0x1021, init 0xFFFF) over the ASCII text of the ordinal, the INN padded
     * with zeros to 12 and the factory number padded with zeros to 20, written as 6 decimal
     * digits. Null or malformed input gives false.
     */
    public static boolean isRegNumberValid(String regNumber, String inn, String factoryNumber) {
        // StringUtils.trim returns null for null, so a null argument reaches the null test below
        // instead of throwing.
        regNumber = StringUtils.trim(regNumber);
        inn = StringUtils.trim(inn);
        factoryNumber = StringUtils.trim(factoryNumber);
        if (regNumber == null || inn == null || factoryNumber == null ||
                !regNumber.matches("\\d{16}") || !inn.matches("\\d{10}|\\d{12}") || !factoryNumber.matches("\\d{1,20}")) {
            return false;
        }
        // The source is always 42 ASCII characters: for INN 1234567890 and factory number 123 it
        // is the first 10 digits of the number, then 001234567890, then 17 zeros and 123.
        String source = regNumber.substring(0, 10) +
                StringUtils.leftPad(inn, 12, '0') +
                StringUtils.leftPad(factoryNumber, 20, '0');
        // The CRC never exceeds 65535, so the formatted value always starts with a zero, e.g. 4660
        // becomes 004660.
        String checkValue = String.format("%06d", crc16(source.getBytes(StandardCharsets.US_ASCII)));
        return regNumber.substring(10).equals(checkValue);
    }

    private static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Shifts push bits past bit 15 but never bring them back down, so masking once per
            // byte keeps the result within 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
