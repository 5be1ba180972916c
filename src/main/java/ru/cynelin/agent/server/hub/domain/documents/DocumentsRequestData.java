package ru.cynelin.agent.server.hub.domain.documents;

import ru.cynelin.agent.server.domain.BaseRequestData;

/**
 * Payload of a document report; also the content of a saved .document file.
 */
public interface DocumentsRequestData extends BaseRequestData {
}
