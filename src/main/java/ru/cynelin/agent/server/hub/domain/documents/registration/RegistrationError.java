/*
 * Error code and message copied from a registration entity. The package-private constructor lets
 * only this package build one from an entity, while the empty one leaves both fields null.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;

/** Ошибка, возникшая на кассовом устройстве при регистрации */
public class RegistrationError {
    private RegistrationErrorCode code;
    private String message;

    public RegistrationError() {
    }

    RegistrationError(RegistrationEntity entity) {
        code = entity.getErrorCode();
        message = entity.getErrorMessage();
    }
}
