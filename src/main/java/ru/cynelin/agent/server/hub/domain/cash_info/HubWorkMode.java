/*
 * Converts between device WorkMode sets and the hub's smaller mode set by matching constant names.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import ru.cynelin.agent.common.WorkMode;

/**
 * Work modes as the hub knows them. Autonomic mode and agents go to the hub separately, so they have
 * no constant here. Each constant has the name of its WorkMode.
 */
public enum HubWorkMode {
    ENCRYPTION, AUTOMATIC, SERVICES, BSO, INTERNET;

    /**
     * Keeps the modes that have a hub constant.
     */
    public static Set<HubWorkMode> fromWorkModes(Set<WorkMode> workModes) {
        // EnumSet keeps the result in declaration order and rejects null.
        Set<HubWorkMode> result = EnumSet.noneOf(HubWorkMode.class);
        for (HubWorkMode mode : values()) {
            // Scans the input once for each hub constant. For example, input {AUTOMATIC, BSO} plus
            // any mode with no hub constant gives {AUTOMATIC, BSO}.
            if (workModes.stream().anyMatch(m -> m.name().equals(mode.name()))) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * Returns a new mutable set.
     */
    public static Set<WorkMode> toWorkModes(Set<HubWorkMode> hubWorkModes) {
        return hubWorkModes.stream()
                .map(m -> WorkMode.valueOf(m.name()))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(WorkMode.class)));
    }
}
