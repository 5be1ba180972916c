/*
 * Lists the hub task kinds with their JSON names, a per-kind version and the TaskProcessor class
 * that handles each kind. A static map, built when the enum class loads, maps each kind's
 * lowercased constant name to its version, for example registration to 3 and key_activation to 1.
 */
package ru.cynelin.agent.server.hub.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import ru.cynelin.agent.server.hub.taskprocessor.KeyActivationTaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.RegistrationTaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.TaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.UpdateSoftwareTaskProcessor;

public enum TaskType {

    @JsonProperty("registration")
    REGISTRATION(3, RegistrationTaskProcessor.class),

    @JsonProperty("update_software")
    UPDATE_SOFTWARE(1, UpdateSoftwareTaskProcessor.class),

    @JsonProperty("key_activation")
    KEY_ACTIVATION(1, KeyActivationTaskProcessor.class);

    private Integer version;
    private Class<? extends TaskProcessor> processorClass;
    private static Map<String, Integer> typeVersionMap;

    static {
        // Keys come from name().toLowerCase(), not from the JsonProperty values. They agree only
        // because each JSON name equals the lowercased constant name, so renaming a constant or a
        // property means keeping the two in step.
        typeVersionMap = Arrays.stream(TaskType.values())
            .collect(Collectors.toMap(t -> t.name().toLowerCase(), TaskType::getVersion));
    }

    TaskType(int version, Class<? extends TaskProcessor> processorClass) {
        this.version = version;
        this.processorClass = processorClass;
    }

    public Integer getVersion() {
        return version;
    }

    public Class<? extends TaskProcessor> getProcessorClass() {
        return processorClass;
    }

    /**
     * Returns the static field itself, so every caller shares one map instance.
     */
    public static Map<String, Integer> toTypeVersionMap() {
        return typeVersionMap;
    }
}
