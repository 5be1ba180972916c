/*
 * Wraps LocalDate.now and LocalDateTime.now, both in the system default time zone, so clock reads
 * go through one place.
 */
package ru.cynelin.utils.time;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Single access point to the system clock.
 */
public final class Now {
    private Now() {
    }

    public static LocalDate localDate() {
        return LocalDate.now();
    }

    public static LocalDateTime localDateTime() {
        return LocalDateTime.now();
    }
}
