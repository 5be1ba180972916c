/*
 * Wraps the list of activated licenses and compares by the list's content, element by element in
 * order.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.List;
import java.util.Objects;

/** Активированные лицензии ККТ */
public class License {

    private List<Activation> activations;

    /**
     * The list is stored as given, not copied. A null list is allowed and equals another License
     * that holds null.
     */
    public License(List<Activation> activations) {
        this.activations = activations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(activations, ((License) o).activations);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(activations);
    }
}
