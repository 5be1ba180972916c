/*
 * Poll reply whose data part is a PollResponseData holding the tasks.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class PollResponse extends HubResponseWithData<PollResponseData, PollResponse> {
}
