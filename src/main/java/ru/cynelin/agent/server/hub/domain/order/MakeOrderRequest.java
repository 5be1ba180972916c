/*
 * Posts an order request with a model name, phone and promo code. The reply type,
 * MakeOrderResponse, carries only a result code, so success or failure is all the caller learns.
 */
package ru.cynelin.agent.server.hub.domain.order;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;

/**
 * Asks the hub to place an order on behalf of the user.
 */
public class MakeOrderRequest extends BaseRequest<MakeOrderResponse> {

    /**
     * The arguments go into the payload unchecked, and null values stay null.
     */
    public MakeOrderRequest(UUID uuid, String modelName, String phone, String promoCode) {
        super(MakeOrderResponse.class, HubMethodMapping.MAKE_ORDER.getUrl(), uuid, new Data(modelName, phone, promoCode));
    }

    private static class Data implements BaseRequestData {
        private final String modelName;
        private final String phone;
        private final String promoCode;

        Data(String modelName, String phone, String promoCode) {
            this.modelName = modelName;
            this.phone = phone;
            this.promoCode = promoCode;
        }
    }
}
