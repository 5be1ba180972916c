/*
 * Small static helpers for lambda-based code, here a null-skipping consumer call.
 */
package ru.cynelin.agent.utils;

import java.util.function.Consumer;

/**
 * Helpers for functional-style code.
 */
public final class Functional {

    private Functional() {
    }

    /**
     * Passes value to consumer only when it is not null.
     */
    public static <T> void notNullConsumer(Consumer<T> consumer, T value) {
        // consumer is not touched for a null value, so it may even be null then.
        if (value != null) {
            consumer.accept(value);
        }
    }
}
