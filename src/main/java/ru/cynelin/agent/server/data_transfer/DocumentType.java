/*
 * Ties each kind of stored hub document to its file name prefix and to the request data class its
 * saved JSON maps to. Declaration order sets the send order, so a new constant's position matters.
 */
package ru.cynelin.agent.server.data_transfer;

import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;

/**
 * Kinds of documents kept for sending to the hub, in the order they are sent. The file name prefix
 * of one kind must not start another's.
 */
public enum DocumentType {
    REGISTRATION("registration", RegistrationRequestData.class);

    private final String fileName;
    /**
     * Bounded to DocumentsRequestData subclasses, so only request data types can be attached to a
     * kind.
     */
    private final Class<? extends DocumentsRequestData> dataClass;

    DocumentType(String fileName, Class<? extends DocumentsRequestData> dataClass) {
        this.fileName = fileName;
        this.dataClass = dataClass;
    }

    public String getFileName() {
        return fileName;
    }

    public Class<? extends DocumentsRequestData> getDataClass() {
        return dataClass;
    }
}
