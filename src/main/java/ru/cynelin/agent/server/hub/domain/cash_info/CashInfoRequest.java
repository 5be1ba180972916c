/*
 * Request posted to the cash-info hub method with a CashInfoRequestData payload; the hub answers
 * with only a result code, which HubServerHelper checks.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.HubResponse;

public class CashInfoRequest extends BaseRequest<HubResponse> {

    public CashInfoRequest(UUID uuid, CashInfoRequestData data) {
        super(HubResponse.class, HubMethodMapping.CASH_INFO.getUrl(), uuid, data);
    }
}
