/*
 * Targets an update task can name: KKT, BIOS or AGENT.
 */
package ru.cynelin.agent.server.hub.task;

public enum UpdateType {
    KKT, BIOS, AGENT
}
