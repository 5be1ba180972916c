/*
 * The cause holds the original exception for logging.
 */
package ru.cynelin.agent.server;

/**
 * The request did not reach the server or no reply came back.
 */
public class ServerUnavailableException extends BaseServerException {

    public ServerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
