/*
 * Versions entry of type AGENT whose version text is taken from AgentServiceVersion.VERSION at
 * construction.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import ru.cynelin.agent.AgentServiceVersion;

/**
 * Version of this agent.
 */
public class AgentVersion extends SoftwareVersion {

    public AgentVersion() {
        super("AGENT", AgentServiceVersion.VERSION.toString());
    }
}
