package ru.cynelin.agent.server.hub.domain.cash_info;

/** Тип кассового устройства */
@SuppressWarnings("unused")
public enum DeviceType {
    /** Виртуальный агент, взаимодействует через ДримКаса  */
    AGENT,
    /** Физическое ККТ  */
    KKT
}
