/*
 * Declares the one call that returns a ComProxyInfoData snapshot of the local service.
 */
package ru.cynelin.agent.server.comproxy;

import ru.cynelin.agent.server.comproxy.domain.ComProxyInfoData;

public interface ComProxyBridge {
    ComProxyInfoData getInfo();
}
