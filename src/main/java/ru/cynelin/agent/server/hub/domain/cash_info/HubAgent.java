/*
 * Serializable value naming one agent mode of the KKT. Instances are built from the device work
 * modes and compare by type name alone.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.cynelin.agent.common.WorkMode;

/** Агент, установленный на кассовом устройстве */
public class HubAgent implements Serializable {
    /**
     * A fixed id keeps serialized instances readable after compatible changes to the class, as
     * standard Java serialization requires.
     */
    private static final long serialVersionUID = -1000L;

    /** Имя агентского режима WorkMode, например PAYMENT_AGENT */
    private String type;

    /**
     * Leaves type null; equals and hashCode still work because they use Objects.equals and
     * Objects.hashCode.
     */
    public HubAgent() {
    }

    private HubAgent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * One agent for each agent mode in the set; other modes are skipped.
     */
    public static Set<HubAgent> fromWorkModes(Set<WorkMode> workModes) {
        // A mode is kept when WorkMode.fromAgentType with its name returns non-null. The result is
        // a HashSet, so duplicates collapse and order is lost. An empty set gives an empty result,
        // and a null set throws NullPointerException.
        return workModes.stream()
                .filter(m -> WorkMode.fromAgentType(m.name()) != null)
                .map(m -> new HubAgent(m.name()))
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(type, ((HubAgent) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }
}
