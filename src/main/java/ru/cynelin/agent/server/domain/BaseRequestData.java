package ru.cynelin.agent.server.domain;

/**
 * Marks a payload that goes out as the "data" part of a request.
 */
public interface BaseRequestData {
}
