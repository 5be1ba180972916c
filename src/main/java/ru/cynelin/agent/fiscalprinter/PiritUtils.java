/*
 * Static helpers that test single bits of device status masks and turn one licence text entry into
 * a LicenseInfo. Licence parsing never throws: bad input is logged and gives null.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bit tests on device status values and parsing of licence entries.
 */
public final class PiritUtils {
    private static final Logger log = LoggerFactory.getLogger(PiritUtils.class);

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("ddMMyy");

    private PiritUtils() {
    }

    /**
     * Bit 0 is the least significant one.
     */
    public static boolean hasBit(long value, int bit) {
        // The unsigned shift tests bit 63 of a negative value correctly, and by Java shift rules a
        // bit number of 64 or more wraps modulo 64. For example, value 6 (binary 110) gives true
        // for bit 1 and false for bit 0.
        return ((value >>> bit) & 1L) != 0;
    }

    public static boolean notHaveBit(long value, int bit) {
        return !hasBit(value, bit);
    }

    /**
     * Parses one licence entry from KEY_ACTIVATION sub-command 4, laid out as
     * "code;status;description;expireDate": code and status are decimal ints (status bit 0 =
     * activated, bit 1 = not expired), expireDate is ddMMyy or empty. Returns null for null or
     * malformed input.
     */
    public static LicenseInfo parseLicense(String s) {
        if (s == null) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so "5;1;Desc;" still splits into four parts with an
        // empty date instead of being rejected as three.
        String[] parts = s.split(";", -1);
        if (parts.length != 4) {
            log.warn("Malformed licence entry '{}'", s);
            return null;
        }
        // Every part is trimmed before it is parsed, so " 12 " reads as 12; a bad number or date
        // ends in the catch below.
        try {
            Integer code = Integer.valueOf(parts[0].trim());
            int status = Integer.parseInt(parts[1].trim());
            // The "yy" pattern resolves two-digit years into 2000 to 2099.
            LocalDate expireDate = StringUtils.isBlank(parts[3]) ? null : LocalDate.parse(parts[3].trim(), DATE_FORMAT);
            return new LicenseInfo(code, status, parts[2].trim(), expireDate);
        } catch (RuntimeException e) {
            log.warn("Malformed licence entry '{}'", s, e);
            return null;
        }
    }
}
