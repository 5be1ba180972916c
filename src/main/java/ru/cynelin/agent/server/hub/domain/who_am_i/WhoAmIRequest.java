/*
 * Sends this device's model name and readable model, and gets back the owner in
 * WhoAmIResponseData.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;

/**
 * Asks the hub which Kabinet user owns this KKT.
 */
public class WhoAmIRequest extends BaseRequest<WhoAmIResponse> {

    /**
     * The arguments are stored unchecked in an immutable payload.
     */
    public WhoAmIRequest(UUID uuid, String modelName, String readableModel) {
        super(WhoAmIResponse.class, HubMethodMapping.WHO_AM_I.getUrl(), uuid, new Data(modelName, readableModel));
    }

    private static class Data implements BaseRequestData {
        private final String modelName;
        private final String readableModel;

        Data(String modelName, String readableModel) {
            this.modelName = modelName;
            this.readableModel = readableModel;
        }
    }
}
