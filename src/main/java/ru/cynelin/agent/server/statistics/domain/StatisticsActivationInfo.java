/*
 * Value holder for one activated license: its description, numeric code and expiry date, set once
 * through the constructor.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.time.LocalDate;

/** Активированная лицензия */
public class StatisticsActivationInfo {
    private String description;
    private Integer code;
    private LocalDate expireDate;

    public StatisticsActivationInfo(String description, Integer code, LocalDate expireDate) {
        this.description = description;
        this.code = code;
        this.expireDate = expireDate;
    }
}
