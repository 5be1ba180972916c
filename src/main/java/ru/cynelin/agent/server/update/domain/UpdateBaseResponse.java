/*
 * Base reply of the update and statistics servers, exposing its status code.
 */
package ru.cynelin.agent.server.update.domain;

/**
 * Reply with a status field; 0 means OK.
 */
public class UpdateBaseResponse {

    private int status;

    public int getStatus() {
        return status;
    }
}
