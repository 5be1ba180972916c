package ru.cynelin.agent.server.hub.domain.register;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIResponseData;

/**
 * Carries the new owner, in the same shape as the who-am-i reply.
 */
public class RegisterResponse extends HubResponseWithData<WhoAmIResponseData, RegisterResponse> {
}
