package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.time.ZonedDateTime;

import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.documents.DocumentCashierData;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;

/** Регистрационные данные кассового устройства */
public final class RegistrationRequestData implements DocumentsRequestData {
    /** Тип регистрационных событий */
    private RegistrationType type;
    /**
     * Дата регистрационных действий.
     * Дата, когда сформирован фискальный документ.
     */
    private ZonedDateTime date;
    /** Данные об операторе, совершающем регистрационные действия */
    private DocumentCashierData cashier;
    /** Регистрационные данные кассового устройства. Если регистрация случилась без ошибок.  */
    private RegistrationData registrationData;
    /** Данные об ошибке, которая произошла на кассовом устройстве при регистрации. */
    private RegistrationError error;

    public RegistrationRequestData() {
    }

    public RegistrationRequestData(RegistrationEntity entity) {
        // A missing type is treated as a plain registration.
        type = entity.getType() != null ? entity.getType() : RegistrationType.REGISTRATION;
        // Falls back to the commit date. It stays null if the entity has neither date.
        date = entity.getDateRegistration() != null ? entity.getDateRegistration() : entity.getDateCommit();
        // Without a cashier name, the document is attributed to "Администратор" with no INN.
        if (entity.getCashierName() != null)
            cashier = new DocumentCashierData(entity.getCashierName(), entity.getCashierInn());
        else
            cashier = new DocumentCashierData("Администратор", null);
        // Exactly one of error and registrationData is set. The other stays null.
        if (entity.hasError())
            error = new RegistrationError(entity);
        else
            registrationData = new RegistrationData(entity);
    }
}
