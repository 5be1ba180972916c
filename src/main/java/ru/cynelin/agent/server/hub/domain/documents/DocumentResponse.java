/*
 * Reply to a document report; it carries only the hub result code.
 */
package ru.cynelin.agent.server.hub.domain.documents;

import ru.cynelin.agent.server.hub.domain.HubResponse;

public class DocumentResponse extends HubResponse {
}
