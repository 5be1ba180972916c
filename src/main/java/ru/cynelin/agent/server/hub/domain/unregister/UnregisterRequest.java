/*
 * Posts to the unregister method with only the uuid and no data payload; the reply carries only a
 * result code.
 */
package ru.cynelin.agent.server.hub.domain.unregister;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.HubResponse;

/**
 * Disconnects the KKT from the Kabinet.
 */
public class UnregisterRequest extends BaseRequest<HubResponse> {

    public UnregisterRequest(UUID uuid) {
        super(HubResponse.class, HubMethodMapping.UNREGISTER.getUrl(), uuid);
    }
}
