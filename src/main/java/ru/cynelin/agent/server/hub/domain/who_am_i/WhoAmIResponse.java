/*
 * Who-am-i reply whose data part names the owner.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class WhoAmIResponse extends HubResponseWithData<WhoAmIResponseData, WhoAmIResponse> {
}
