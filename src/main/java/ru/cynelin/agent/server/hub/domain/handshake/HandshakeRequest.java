/*
 * Sent by HubServerHelper when a reply asks for NEED_HANDSHAKE, before the original request is
 * retried once.
 */
package ru.cynelin.agent.server.hub.domain.handshake;

import java.util.Map;
import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.HubResponse;
import ru.cynelin.agent.server.hub.task.TaskType;

/**
 * Tells the hub which method and task versions this agent speaks.
 */
public class HandshakeRequest extends BaseRequest<HubResponse> {

    public HandshakeRequest(UUID uuid) {
        super(HubResponse.class, HubMethodMapping.HANDSHAKE.getUrl(), uuid, new Data());
    }

    private static class Data implements BaseRequestData {
        /**
         * Both maps are built when the payload is created, so each handshake reports the method
         * and task version tables as they are at that moment.
         */
        private final Map<String, Integer> methods = HubMethodMapping.toMap();
        private final Map<String, Integer> tasks = TaskType.toTypeVersionMap();
    }
}
