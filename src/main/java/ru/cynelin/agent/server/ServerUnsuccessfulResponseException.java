/*
 * Only the status goes into the message; for example, 500 gives "Unsuccessful HTTP status 500".
 */
package ru.cynelin.agent.server;

/**
 * The server replied with an HTTP status other than 200.
 */
public class ServerUnsuccessfulResponseException extends BaseServerException {

    public ServerUnsuccessfulResponseException(int httpStatus) {
        super("Unsuccessful HTTP status " + httpStatus, httpStatus);
    }
}
