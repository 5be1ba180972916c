/*
 * Generic envelope describing one server call, where T is the class the response is expected to
 * map to. Only uuid and data form the serialized body. Jackson's @JsonIgnore keeps responseType,
 * url, headers and query parameters out of the JSON, so they serve only as instructions for
 * sending the request.
 */
package ru.cynelin.agent.server.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Base server request to send to server
 */
public class BaseRequest<T> {
    /**
     * Serialized with data. It stays null unless it is supplied by a constructor or setUuid.
     */
    private UUID uuid;
    private BaseRequestData data;
    @JsonIgnore
    private final Class<T> responseType;
    @JsonIgnore
    private final String url;
    @JsonIgnore
    private Map<String, String> headerParameters = Collections.emptyMap();
    @JsonIgnore
    private Map<String, String> queryParameters = Collections.emptyMap();


    public BaseRequest(Class<T> type, String url) {
        this.responseType = type;
        this.url = url;
    }

    public BaseRequest(Class<T> type, String url, UUID uuid) {
        this.responseType = type;
        this.url = url;
        this.uuid = uuid;
    }

    public BaseRequest(Class<T> type, String url, UUID uuid, BaseRequestData data) {
        this.responseType = type;
        this.url = url;
        this.uuid = uuid;
        this.data = data;
    }


    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    /**
     * Returns the raw type, so a chain of setters loses T. setData returns void and cannot be
     * chained.
     */
    public BaseRequest setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
        return this;
    }

    public Map<String, String> getHeaderParameters() {
        return headerParameters;
    }

    public BaseRequest setHeaderParameters(Map<String, String> headerParameters) {
        this.headerParameters = headerParameters;
        return this;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public String getUrl() {
        return url;
    }

    public UUID getUuid() {
        return uuid;
    }

    public BaseRequest setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public void setData(BaseRequestData data) {
        this.data = data;
    }

    public BaseRequestData getData() {
        return data;
    }
}
