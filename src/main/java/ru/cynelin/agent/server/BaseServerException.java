/*
 * Unchecked root of the server exceptions, so one catch covers every server failure while the
 * subclasses narrow the cause.
 */
package ru.cynelin.agent.server;

/**
 * Any failure talking to a server: transport, HTTP status, body parsing or a non-zero status in the
 * reply.
 */
public class BaseServerException extends RuntimeException {

    public BaseServerException(String message) {
        super(message);
    }

    public BaseServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseServerException(String message, int status) {
        super(message);
    }
}
