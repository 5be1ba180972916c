/*
 * Supplies the Unirest request builders and the base address that AbstractServerHelper uses to
 * reach a service on the loopback interface at port 5321. Both GET and POST carry the JVM default
 * locale's language, and POST also declares a JSON UTF-8 body.
 */
package ru.cynelin.agent.server.comproxy;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;

import ru.cynelin.agent.server.AbstractServerHelper;
import ru.cynelin.agent.server.MediaType;

public class ComProxyHelper extends AbstractServerHelper {
    public ComProxyHelper(){}

    @Override
    protected HttpRequestWithBody httpPostRequest(String url) {
        // The language comes from Locale.getDefault(), e.g. "ru" under a Russian default locale,
        // so responses follow the machine's locale.
        return Unirest.post(url).header("Content-Type", MediaType.JSON_UTF_8.toString()).header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        return Unirest.get(url).header("Accept-Language", Locale.getDefault().getLanguage());
    }

    @Override
    protected String getUrlToHost() {
        // Loopback only, so the service must run on the same machine as the agent.
        return "http://127.0.0.1:5321";
    }
}
