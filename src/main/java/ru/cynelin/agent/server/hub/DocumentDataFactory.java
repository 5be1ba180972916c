/*
 * Maps a document entity to the hub payload that reports it by checking the entity's runtime type.
 */
package ru.cynelin.agent.server.hub;

import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;

/**
 * Builds the hub payload for a document entity.
 */
public class DocumentDataFactory {

    /**
     * The class holds only a static method, so it is never instantiated.
     */
    private DocumentDataFactory() {
    }

    /**
     * Only RegistrationEntity is handled; any other type throws IllegalArgumentException, and a
     * null entity fails with NullPointerException at entity.getClass(), because instanceof is
     * false for null.
     */
    public static DocumentsRequestData createData(DocumentEntity entity) {
        if (entity instanceof RegistrationEntity) {
            return new RegistrationRequestData((RegistrationEntity) entity);
        }
        throw new IllegalArgumentException("Unsupported document " + entity.getClass());
    }
}
