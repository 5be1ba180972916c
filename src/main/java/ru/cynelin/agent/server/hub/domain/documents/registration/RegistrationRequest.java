/*
 * Request bound to the registration hub method whose reply type is DocumentResponse, so
 * HubServerHelper checks only its result code. The payload is a RegistrationRequestData, such as
 * one built by DocumentDataFactory.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.documents.DocumentResponse;

/**
 * Reports a registration document (or its failure) to the hub.
 */
public class RegistrationRequest extends BaseRequest<DocumentResponse> {

    public RegistrationRequest(UUID uuid, RegistrationRequestData data) {
        super(DocumentResponse.class, HubMethodMapping.REGISTRATION.getUrl(), uuid, data);
    }
}
