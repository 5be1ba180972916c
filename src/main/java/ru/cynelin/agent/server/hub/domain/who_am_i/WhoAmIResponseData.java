/*
 * Holds the owner from a who-am-i or register reply, which is null when the reply omits it.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

/**
 * The Kabinet user the KKT belongs to.
 */
public class WhoAmIResponseData {

    private String owner;

    public String getOwner() {
        return owner;
    }
}
