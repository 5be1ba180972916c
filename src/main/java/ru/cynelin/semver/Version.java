/*
 * Semantic-style version value built from ints or from a loosely formatted string. compareTo
 * orders by major, then minor, then patch, numerically. equals and hashCode use the same three
 * numbers, so they agree with the ordering. Suffixes are dropped, so 1.2.3-beta equals 1.2.3.
 */
package ru.cynelin.semver;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable "major.minor.patch" version. Missing parts count as 0.
 */
public final class Version implements Comparable<Version> {
    /**
     * Anchored to the start of a part, so 3-beta yields 3 and beta yields no match.
     */
    private static final Pattern LEADING_DIGITS = Pattern.compile("^\\d+");

    private final int major;
    private final int minor;
    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static Version of(int major) {
        return new Version(major, 0, 0);
    }

    public static Version of(int major, int minor) {
        return new Version(major, minor, 0);
    }

    /**
     * Lenient parse: a leading non-digit prefix ("v") is skipped, each dot-separated part is read
     * up to its first non-digit, and anything unreadable counts as 0. E.g. "665.2" gives 665.2.0.
     */
    public static Version of(String version) {
        String[] parts = version.trim().replaceFirst("^\\D+", "").split("\\.");
        return new Version(part(parts, 0), part(parts, 1), part(parts, 2));
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        Matcher matcher = LEADING_DIGITS.matcher(parts[index].trim());
        try {
            return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    /**
     * Plain "M.m.p" form, used for display.
     */
    public String toComparableString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public int compareTo(Version o) {
        // Numeric comparison, so 1.10.0 sorts after 1.9.5, unlike a text comparison.
        if (major != o.major) {
            return Integer.compare(major, o.major);
        }
        if (minor != o.minor) {
            return Integer.compare(minor, o.minor);
        }
        return Integer.compare(patch, o.patch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return toComparableString();
    }
}
