/*
 * Value object for one activated license that compares by code and expiry date, so License objects
 * compare by the content of their lists.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.time.LocalDate;
import java.util.Objects;

/** Активированная лицензия: код и срок действия */
public class Activation {

    private Integer code;
    private LocalDate expireDate;

    /**
     * Either argument may be null, because equals and hashCode go through Objects.equals and
     * Objects.hash, which accept nulls.
     */
    public Activation(Integer code, LocalDate expireDate) {
        this.code = code;
        this.expireDate = expireDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Activation that = (Activation) o;
        return Objects.equals(code, that.code) && Objects.equals(expireDate, that.expireDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, expireDate);
    }
}
