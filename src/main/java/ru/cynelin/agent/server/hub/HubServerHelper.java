/*
 * Sends hub requests over HTTP through the base helper and lets only successful results reach the
 * caller. requestWrapper posts the request and answers NEED_HANDSHAKE with one handshake and one
 * retry. checkResult then throws HubServerException for any other result, after running the
 * disconnect callback for NEED_REGISTERED or the update callback for unresolvable failures.
 * Transport errors become CONNECTION_FAILURE, and the host is read from the agent settings on
 * every request.
 */
package ru.cynelin.agent.server.hub;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.domain.HubResponse;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.handshake.HandshakeRequest;
import ru.cynelin.agent.settings.AgentSettings;

/**
 * Posts hub requests and turns every result other than OK into a HubServerException.
 */
public class HubServerHelper extends AbstractServerHelper {

    private static final Logger log = LoggerFactory.getLogger(HubServerHelper.class);

    /**
     * Runs when the hub reports NEED_REGISTERED, before the exception is thrown.
     */
    private final Runnable onDisconnect;
    /**
     * Runs for any result whose isUnresolvableFailure is true, again before the exception is
     * thrown.
     */
    private final Runnable onNeedUpdate;

    public HubServerHelper(Runnable onDisconnect, Runnable onNeedUpdate) {
        this.onDisconnect = onDisconnect;
        this.onNeedUpdate = onNeedUpdate;
    }

    /**
     * Returns the response only when its result is OK. NEED_HANDSHAKE is answered with a handshake,
     * after which the request is sent once more.
     */
    public <T extends HubResponse> T requestWrapper(BaseRequest<T> request) {
        // Transport failures are already turned into HubServerException by post, so this point is
        // reached only with a parsed reply.
        T response = post(request);
        if (response.getResult() == HubResponseResult.NEED_HANDSHAKE) {
            log.info("Hub asks for a handshake before {}", request.getUrl());
            // The handshake is sent with the request's own uuid and is checked first; if it fails,
            // its exception propagates and the original request is not resent. The retried reply
            // is not tested for NEED_HANDSHAKE again and goes straight to checkResult.
            checkResult(post(new HandshakeRequest(request.getUuid())));
            response = post(request);
        }
        checkResult(response);
        return response;
    }

    private <T extends HubResponse> T post(BaseRequest<T> request) {
        try {
            return postRequestForObject(request);
        } catch (BaseServerException e) {
            // Every BaseServerException from the base helper, whatever its cause, becomes
            // CONNECTION_FAILURE with the original as its cause, so callers handle one exception
            // type.
            throw new HubServerException(HubResponseResult.CONNECTION_FAILURE, e);
        }
    }

    private void checkResult(HubResponse response) {
        // An empty body or a missing key leaves the result null.
        HubResponseResult result = response.getResult() != null ? response.getResult() : HubResponseResult.UNKNOWN;
        if (result.isSuccessful()) {
            return;
        }
        log.warn("Hub result {}", result);
        if (result == HubResponseResult.NEED_REGISTERED) {
            onDisconnect.run();
        } else if (result.isUnresolvableFailure()) {
            onNeedUpdate.run();
        }
        // Thrown only after the callback has run, so the callback's effect holds even if a caller
        // swallows the exception.
        throw new HubServerException(result);
    }

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        // Every POST declares a UTF-8 JSON body.
        return Unirest.post(url).header("Content-Type", MediaType.JSON_UTF_8.toString());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url);
    }

    @Override
    protected String getUrlToHost() {
        // Read on each call, so a changed hub URL in the settings applies to the next request.
        return AgentSettings.getSettings().getHubUrl();
    }
}
