/*
 * toString returns the exact header text, so a constant can be used wherever that string is
 * needed.
 */
package ru.cynelin.agent.server;

/**
 * Content-Type header values.
 */
public enum MediaType {
    JSON_UTF_8("application/json; charset=utf-8");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
