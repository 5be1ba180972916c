/*
 * Base reply type holding only the result code; the code stays null when the reply lacks it, and
 * HubServerHelper maps that null to UNKNOWN.
 */
package ru.cynelin.agent.server.hub.domain;

/**
 * Hub reply {"result": "OK"}; the base of every hub response.
 */
public class HubResponse {

    private HubResponseResult result;

    public HubResponseResult getResult() {
        return result;
    }
}
