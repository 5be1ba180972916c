/*
 * Holds the list of license activations of a KKT, storing the list reference it is given.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.util.List;

/** Активированные лицензии ККТ */
public class StatisticsLicense {
    private List<StatisticsActivationInfo> activations;

    public StatisticsLicense(List<StatisticsActivationInfo> activations) {
        this.activations = activations;
    }
}
