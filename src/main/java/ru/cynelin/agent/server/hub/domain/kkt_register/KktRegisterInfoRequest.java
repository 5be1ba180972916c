/*
 * Builds the request for the hub's KKT register endpoint, keyed by a UUID, whose reply is parsed
 * as KktRegisterInfoResponse.
 */
package ru.cynelin.agent.server.hub.domain.kkt_register;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class KktRegisterInfoRequest extends BaseRequest<KktRegisterInfoResponse> {
    public KktRegisterInfoRequest(UUID uuid) {
        super(KktRegisterInfoResponse.class, HubMethodMapping.KKT_REGISTER.getUrl(), uuid);
    }
}
