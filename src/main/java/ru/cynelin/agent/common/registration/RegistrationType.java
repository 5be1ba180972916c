/*
 * Names the four registration actions with the text shown after success; PiritAgent sends
 * ordinal() as the device type code, so reordering or inserting constants changes the codes the
 * device receives.
 */
package ru.cynelin.agent.common.registration;

/**
 * Registration actions. The names are wire values for the hub. The declaration order gives the
 * device's registration type code (see PiritAgent).
 */
public enum RegistrationType {
    REGISTRATION("Регистрация ККТ выполнена"),
    CHANGE_PARAMETERS("Параметры регистрации ККТ изменены"),
    CHANGE_PARAMETERS_AND_FN("Параметры регистрации ККТ изменены, ФН заменен"),
    CLOSE_FN("Архив ФН закрыт");

    private final String description;

    RegistrationType(String description) {
        this.description = description;
    }

    /**
     * Text shown to the user after the action succeeded.
     */
    public String getDescription() {
        return description;
    }
}
