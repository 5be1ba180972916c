/*
 * Fetches the patch list from the update server. The product, current version and device uuid go
 * out as query parameters of a GET built by the nested helper, and the reply's status is checked.
 * Any server failure is logged, reported through AgentNotifierService and rethrown. A null product
 * short-circuits to an empty reply without any network call.
 */
package ru.cynelin.agent.server.update;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.semver.Version;

/**
 * Patch list request:
 * GET &lt;updateServerUrl&gt;/patches?product=AGENT&amp;version=1.2.3&amp;uuid=&lt;device uuid&gt;
 * Reply: {"status": 0, "patches": [{"version": "1.2.4", "file": {"url": "http://..."}}]}
 * An empty patch list means no updates; a non-zero status is an error. The first patch is the one
 * downloaded.
 */
public class UpdateServerBridgeImpl implements UpdateServerBridge {
    private static final Logger log = LoggerFactory.getLogger(UpdateServerBridgeImpl.class);
    private static final String PATCHES_URL = "patches";

    private final AgentNotifierService agentNotifier;
    /**
     * Holds no per-request state and reads the update host from settings on each request, so one
     * instance serves all calls.
     */
    private final UpdateServerHelper helper = new UpdateServerHelper();

    public UpdateServerBridgeImpl(AgentNotifierService agentNotifier) {
        this.agentNotifier = agentNotifier;
    }

    @Override
    public PatchResponseData requestUpdatesList(UpdateProduct product, Version currentVersion, UUID uuid) {
        // A device the update server has no product for (unknown firmware) has no updates.
        if (product == null) {
            // A fresh PatchResponseData has status 0 and an empty patches list, which reads as no
            // updates.
            return new PatchResponseData();
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("product", product.name());
        // A null version or uuid goes out as an empty value, not the text null; a version is sent
        // in its M.m.p form, e.g. 1.2.3.
        parameters.put("version", Objects.toString(currentVersion, ""));
        parameters.put("uuid", Objects.toString(uuid, ""));
        BaseRequest<PatchResponseData> request = new BaseRequest<>(PatchResponseData.class, PATCHES_URL);
        request.setQueryParameters(parameters);

        try {
            PatchResponseData response = helper.getRequestForObject(request);
            // A reply with, say, status 3 becomes a BaseServerException carrying code 3, so it
            // reaches the catch below and is logged and notified like any other server failure.
            if (response.getStatus() != 0) {
                throw new BaseServerException("Update server status " + response.getStatus(), response.getStatus());
            }
            return response;
        } catch (BaseServerException e) {
            log.error("Unable to get patches for {} {}", product, currentVersion, e);
            agentNotifier.fireUpdateServerError();
            // The same exception is rethrown after the notice, so callers still see the failure;
            // exceptions of other types are neither logged nor notified here.
            throw e;
        }
    }

    /**
     * Points AbstractServerHelper at the update server URL and builds plain Unirest requests;
     * being private, only this bridge uses it.
     */
    private static class UpdateServerHelper extends AbstractServerHelper {

        @Override
        protected HttpRequestWithBody httpPostRequest(String url) {
            return Unirest.post(url).header("Content-Type", MediaType.JSON_UTF_8.toString());
        }

        @Override
        protected HttpRequest httpGetRequest(String url) {
            return Unirest.get(url);
        }

        @Override
        protected String getUrlToHost() {
            return AgentSettings.getSettings().getUpdateServerUrl();
        }
    }
}
