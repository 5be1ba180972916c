/*
 * Request descriptor that passes the response class and URL straight to BaseRequest.
 */
package ru.cynelin.agent.server.comproxy.domain;

import ru.cynelin.agent.server.domain.BaseRequest;

public class ComProxyInfoRequest extends BaseRequest {
    public ComProxyInfoRequest(Class type, String url) {
        super(type, url);
    }
}
