/*
 * HTTP helper for the statistics server. It plugs Unirest request builders and the statistics host
 * from AgentSettings into AbstractServerHelper. It also exposes the base post call, typed for
 * statistics reports, whose reply carries only a status.
 */
package ru.cynelin.agent.server.statistics;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.MediaType;
import ru.cynelin.agent.server.statistics.domain.StatisticsRequest;
import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;
import ru.cynelin.agent.settings.AgentSettings;

/**
 * Posts JSON to the statistics server.
 */
public class StatisticsServerHelper extends AbstractServerHelper {

    /**
     * The reply is read as UpdateBaseResponse, so only its status field reaches the caller.
     */
    public UpdateBaseResponse postRequestWrapper(StatisticsRequest request) {
        return postRequestForObject(request);
    }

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
        // Read on every call, but AgentSettings loads its values once, so a changed URL takes
        // effect only after a restart.
        return AgentSettings.getSettings().getStatisticsServerUrl();
    }
}
