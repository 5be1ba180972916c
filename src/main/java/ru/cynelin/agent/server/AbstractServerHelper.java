/*
 * Generic HTTP client layer. Subclasses supply the host and the bare POST and GET builders, and
 * this class turns a request object into a call and the reply into a typed object. POST sends the
 * request object serialized to JSON along with its header parameters; GET sends its query and
 * header parameters. Both paths go through getResponseAsString, which sends the request, logs
 * timing and status, and rejects any status but 200. They then go through createResponseObject,
 * which maps the body to the request's response type.
 */
package ru.cynelin.agent.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.utils.time.StopTimer;

public abstract class AbstractServerHelper {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Transport and status failures from postRequestForString pass through unwrapped. Only mapping
     * failures are logged and wrapped here, and a BaseServerException is rethrown as is.
     */
    protected final <T, R extends BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        String response = postRequestForString(request);
        try {
            return createResponseObject(response, request.getResponseType());
        } catch (BaseServerException bse) {
            throw bse;
        } catch (Exception e) {
            log.error("Unable to send request", e);
            throw new BaseServerException("Unable to send request", e);
        }
    }

	/**
	 * A null or empty body yields a fresh instance from the response type's no-arg constructor, so
	 * every response type needs one. Otherwise the shared mapper parses the body as JSON.
	 */
	protected <T> T createResponseObject(String string, Class<T> responseType) throws InstantiationException, IllegalAccessException, IOException {
	    return StringUtils.isEmpty(string) ? responseType.newInstance() :
	            ServerMapper.getInstance().createAnyData(string, responseType);
	}

    private <T, R extends BaseRequest<T>> String postRequestForString(R request) throws BaseServerException {
        final String url = makeUrl(getUrlToHost(), request.getUrl());
        HttpRequestWithBody httpRequest = httpPostRequest(url);
        // Each header is stored as a one-element list, replacing any value already set under that
        // key.
        request.getHeaderParameters().forEach((key, value) -> {
            httpRequest.getHeaders().put(key, Collections.singletonList(value));
        });
        RequestBodyEntity requestBodyEntity;
        try {
            requestBodyEntity = httpRequest.body(ServerMapper.getInstance().getMapper().writeValueAsString(request));
        } catch (JsonProcessingException e) {
            log.error("Unable to parse request", e);
            throw new BaseServerException("Unable to parse request", e);
        }
        // The serialized body is passed only so that the error and debug log lines can show what
        // was sent.
        return getResponseAsString(url, requestBodyEntity, requestBodyEntity.getBody(), request.getClass().getSimpleName());
    }

    private <R extends BaseRequest<?>> String getRequestForString(String urlToHost, R request) {
		final String url = makeUrl(urlToHost, request.getUrl());
	    HttpRequest httpRequest = httpGetRequest(url);
		// Each query parameter is appended to the URL through queryString.
		request.getQueryParameters().forEach(httpRequest::queryString);
		request.getHeaderParameters().forEach((key, value) -> {
			httpRequest.getHeaders().put(key, Collections.singletonList(value));
		});

		return getResponseAsString(url, httpRequest, null, request.getClass().getSimpleName());
	}

	private String getResponseAsString(String url, com.mashape.unirest.request.BaseRequest httpRequest, Object body, String requestName) {
	    HttpResponse<String> result;
		final StopTimer stopTimer = new StopTimer();
		try {
			result = httpRequest.asString();
		} catch (UnirestException ue) {
		    log.error("Unable to send {} ({}) '{}'", requestName, url, body != null ? body : "", ue);
		    // Network failures become ServerUnavailableException, which must be unchecked because
		    // this method declares no throws.
		    throw new ServerUnavailableException(ue.getMessage(), ue);
		}
		final String responseAsString = result.getBody();

		log.debug("Request {} ({}) '{}' processed in {}: http status = {}, body = '{}'", requestName, url,
				body != null ? body : "", stopTimer.getElapsedTimeAsString(), result.getStatus(), responseAsString);

		// The status is checked after logging, so the body of a rejected reply still reaches the
		// debug log.
		checkHttpStatus(result.getStatus());

        return result.getBody();
	}

    public final <T, R extends BaseRequest<T>> T getRequestForObject(R getRequest) throws BaseServerException {
        return getRequestForObject(getUrlToHost(), getRequest);
    }

	/**
	 * Overload for calling a host other than getUrlToHost. A mapping failure is logged with the
	 * raw body before it is rethrown as BaseServerException.
	 */
	public final <T, R extends BaseRequest<T>> T getRequestForObject(String urlToHost, R getRequest) throws BaseServerException {
		String jsonString = getRequestForString(urlToHost, getRequest);
		try {
			return createResponseObject(jsonString, getRequest.getResponseType());
		} catch (Exception e) {
			log.error("Unable to send {} ({}) '{}'", getRequest.getClass().getSimpleName(), urlToHost, jsonString, e);
			throw new BaseServerException(e.getMessage());
		}
	}

	private void checkHttpStatus(int status) {
		// only HTTP 200 counts as success
		if (status != 200) {
		    throw new ServerUnsuccessfulResponseException(status);
		}
	}

	private String makeUrl(String urlHost, String requestUrl) {
		return urlHost + '/' + requestUrl;
	}

    /**
     * Builders for a bare POST or GET to the full URL; this class adds the headers, query and body
     * afterwards.
     */
    protected abstract HttpRequestWithBody httpPostRequest(String url);
    protected abstract HttpRequest httpGetRequest(String url);
    protected abstract String getUrlToHost();
}
