/*
 * Turns the result code of a hub response into an enum constant that carries a user-facing
 * message. Jackson builds it through toValue, which matches names regardless of case.
 */
package ru.cynelin.agent.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum HubResponseResult {
    OK(""),
    NEED_UPDATE("Обновите ККТ, чтобы использовать «Кабинет Дримкас»"),
    NEED_HANDSHAKE(""),
    NEED_REGISTERED("ККТ не\u00a0подключена к\u00a0«Кабинете Дримкас»"),
    USER_FAILURE("Ошибка при\u00a0работе с\u00a0«Кабинетом Дримкас»"),
    REQUEST_FAILURE(""),
    CONNECTION_FAILURE("Ошибка связи при\u00a0работе с\u00a0«Кабинетом Дримкас»"),
    UNKNOWN("Неизвестная ошибка при\u00a0работе с\u00a0«Кабинетом Дримкас»")
    ;

    /**
     * Built once when the class loads, keyed by each lower-cased constant name, so lookups never
     * scan values().
     */
    private static Map<String, HubResponseResult> cached = Arrays.stream(values())
            .collect(Collectors.toMap(k -> k.name().toLowerCase(), k -> k));

    private String message;

    HubResponseResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return this == OK;
    }

    /**
     * Only NEED_UPDATE counts as unresolvable; every other failure returns false here.
     */
    public boolean isUnresolvableFailure() {
        return this == NEED_UPDATE;
    }

    @JsonCreator
    public static HubResponseResult toValue(String name) {
        // The input is lower-cased before lookup, so "need_update" and "NEED_UPDATE" both give
        // NEED_UPDATE. Null or an unknown name such as "foo" gives UNKNOWN instead of throwing.
        return name != null ? cached.getOrDefault(name.toLowerCase(), UNKNOWN) : UNKNOWN;
    }
}
