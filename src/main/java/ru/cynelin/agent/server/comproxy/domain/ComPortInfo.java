/*
 * With field-only mapping like ServerMapper's, the private name field is filled without a setter.
 */
package ru.cynelin.agent.server.comproxy.domain;

/**
 * A port entry of the ComProxy info reply; only its name is kept.
 */
public class ComPortInfo {

    private String name;
}
