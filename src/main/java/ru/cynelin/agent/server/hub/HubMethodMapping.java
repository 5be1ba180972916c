/*
 * Lists the hub request methods, each with its name and protocol version, and builds from them
 * either a request path or a name-to-version map.
 */
package ru.cynelin.agent.server.hub;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum HubMethodMapping {

    REGISTER("register", 1),
    UNREGISTER("unregister", 1),
    KKT_REGISTER("kkt_register_info", 1),
    POLL("poll", 3),
    HANDSHAKE("handshake", 2),
    COUNTERS("counters_report", 1),
    REGISTRATION("registration_report", 1),
    CASH_INFO("cash_info_report", 1),
    WHO_AM_I("who_am_i", 1),
    MAKE_ORDER("make_order", 1);

    private String method;
    private Integer version;

    HubMethodMapping(String method, int version) {
        this.method = method;
        this.version = version;
    }

    public String getMethod() {
        return method;

    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Joins name and version into a path, so POLL gives "poll/v3".
     */
    public String getUrl() {
        return method + "/v" + version;
    }

    /**
     * The method names are all distinct, so Collectors.toMap meets no duplicate key.
     */
    public static Map<String, Integer> toMap() {
        return Arrays.stream(values())
                .collect(Collectors.toMap(HubMethodMapping::getMethod, HubMethodMapping::getVersion));
    }

}
