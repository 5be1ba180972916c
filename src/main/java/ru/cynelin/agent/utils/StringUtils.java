/*
 * Russian grammar helpers; declension picks among three noun forms from the last two digits of a
 * count.
 */
package ru.cynelin.agent.utils;

/**
 * String helpers for Russian texts.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Picks the Russian plural form for n: one for 1, 21, 101; few for 2-4, 22-24; many for 0,
     * 5-20, 25-30. The sign of n is ignored.
     */
    public static String declension(long n, String one, String few, String many) {
        long k = Math.abs(n);
        // The teens rule needs the last two digits: 112 has last digit 2 but lastTwo 12, so it
        // gets many, while 1021 has lastTwo 21 and gets one.
        long lastTwo = k % 100;
        long last = k % 10;
        if (last == 1 && lastTwo != 11) {
            return one;
        }
        if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) {
            return few;
        }
        return many;
    }
}
