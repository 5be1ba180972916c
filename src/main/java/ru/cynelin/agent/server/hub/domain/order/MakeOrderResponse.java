/*
 * Reply to an order request; it holds only the result code.
 */
package ru.cynelin.agent.server.hub.domain.order;

import ru.cynelin.agent.server.hub.domain.HubResponse;

public class MakeOrderResponse extends HubResponse {
}
