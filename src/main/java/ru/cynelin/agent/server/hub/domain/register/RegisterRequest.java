/*
 * Binds this KKT to an owner with a PIN; a successful reply carries the new owner in the same
 * shape as the who-am-i reply.
 */
package ru.cynelin.agent.server.hub.domain.register;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.cash_info.DeviceType;

/**
 * Connects the KKT to the Kabinet with the PIN the user typed.
 */
public class RegisterRequest extends BaseRequest<RegisterResponse> {

    /**
     * Sends the same two model fields as WhoAmIRequest, plus the PIN.
     */
    public RegisterRequest(UUID uuid, String modelName, String readableModel, String pin) {
        super(RegisterResponse.class, HubMethodMapping.REGISTER.getUrl(), uuid, new Data(modelName, readableModel, pin));
    }

    private static class Data implements BaseRequestData {
        private final String modelName;
        private final String readableModel;
        private final String pin;
        /**
         * Every register payload declares the device as KKT; callers cannot change it.
         */
        private final DeviceType deviceType = DeviceType.KKT;

        Data(String modelName, String readableModel, String pin) {
            this.modelName = modelName;
            this.readableModel = readableModel;
            this.pin = pin;
        }
    }
}
