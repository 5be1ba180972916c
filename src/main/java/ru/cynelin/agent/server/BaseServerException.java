package ru.cynelin.agent.server;

/**
 * Any failure talking to a server: transport, HTTP status, body parsing or a non-zero status in the
 * reply.
 */
public class BaseServerException extends RuntimeException {

    /** HTTP status or the status field of the reply; 0 when there is none. */
    private final int status;

    public BaseServerException(String message) {
        super(message);
        this.status = 0;
    }

    public BaseServerException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public BaseServerException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
