/*
 * Holds the agent's own version as a parsed Version constant, built once when the class loads.
 */
package ru.cynelin.agent;

import ru.cynelin.semver.Version;

/**
 * Version of this agent build.
 */
public final class AgentServiceVersion {

    public static final Version VERSION = Version.of("1.0.0");

    private AgentServiceVersion() {
    }
}
