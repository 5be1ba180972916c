/*
 * Adds a typed data part to a hub reply; each subclass binds D to its payload class and R to
 * itself.
 */
package ru.cynelin.agent.server.hub.domain;

/**
 * Hub reply {"result": "OK", "data": {...}}. R is the concrete response class.
 */
public class HubResponseWithData<D, R extends HubResponseWithData<D, R>> extends HubResponse {

    private D data;

    public D getData() {
        return data;
    }
}
