/*
 * Single entry point for sending the agent's usage statistics report.
 */
package ru.cynelin.agent.server.statistics;

/**
 * Sends usage statistics of the agent and the KKT.
 */
public interface StatisticsServerBridge {
    void sendStatistics();
}
