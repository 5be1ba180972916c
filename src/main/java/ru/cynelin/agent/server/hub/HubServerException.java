/*
 * Pairs a hub result code with the exception, so whoever catches it can read the code through
 * getResult while the message stays ready to show.
 */
package ru.cynelin.agent.server.hub;

import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;

/**
 * A hub call that did not end with OK. The message is the text shown to the user.
 */
public class HubServerException extends BaseServerException {

    private final HubResponseResult result;

    /**
     * The message is taken from the result itself.
     */
    public HubServerException(HubResponseResult result) {
        super(result.getMessage());
        this.result = result;
    }

    /**
     * Keeps the result code but replaces its message with the given text.
     */
    public HubServerException(HubResponseResult result, String message) {
        super(message);
        this.result = result;
    }

    /**
     * Wraps a lower-level failure as the cause, such as a transport error, and keeps the result's
     * own message.
     */
    public HubServerException(HubResponseResult result, Throwable cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public HubResponseResult getResult() {
        return result;
    }
}
