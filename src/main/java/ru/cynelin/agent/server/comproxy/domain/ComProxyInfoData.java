/*
 * JSON response body of the local service, mapped by Jackson property names; the status checked by
 * ComProxyBridgeImpl comes from UpdateBaseResponse.
 */
package ru.cynelin.agent.server.comproxy.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;

public class ComProxyInfoData extends UpdateBaseResponse {
    /**
     * Jackson matches this key exactly, trailing space included.
     */
    @JsonProperty("Version ")
    private String version;

    @JsonProperty("tcpFailSendCount_1")
    int tcpFailSendCount_1;

    @JsonProperty("virtualPort_1")
    private ComPortInfo virtualPort_1;

    @JsonProperty("physicalPort_1")
    private ComPortInfo physicalPort_1;

    public String getVersion() {
        return version;
    }

    /**
     * Returns this so a new instance can be built and returned in one expression.
     */
    public ComProxyInfoData setVersion(String version) {
        this.version = version;
        return this;
    }
}
