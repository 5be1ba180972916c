/*
 * Product codes sent to the update server when asking for patches.
 */
package ru.cynelin.agent.server.update;

/**
 * Products known to the update server; the constant name is the "product" query parameter.
 */
public enum UpdateProduct {
    AGENT, FM16_FIRMWARE, PIRIT_FIRMWARE
}
