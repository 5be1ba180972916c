package ru.cynelin.agent.common;

/**
 * Marker for documents sent to the hub; the hub side picks the request type by the concrete class.
 */
public interface DocumentEntity {
}
