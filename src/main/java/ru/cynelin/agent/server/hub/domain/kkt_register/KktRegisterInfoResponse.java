/*
 * Response type for the KKT register call, whose data payload is KktRegisterInfoResponseData.
 */
package ru.cynelin.agent.server.hub.domain.kkt_register;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class KktRegisterInfoResponse extends HubResponseWithData<KktRegisterInfoResponseData, KktRegisterInfoResponse> {

}
