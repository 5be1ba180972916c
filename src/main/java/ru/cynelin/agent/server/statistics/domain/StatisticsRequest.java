/*
 * Statistics report sent to the statistics/v1 path with an UpdateBaseResponse reply. The base
 * request carries uuid and data; this class adds the agent version and the product and model codes
 * with their names.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;

/**
 * Statistics report. Product and model fields go out at the top level, beside uuid and data.
 */
public class StatisticsRequest extends BaseRequest<UpdateBaseResponse> {
    private static final String URL = "statistics/v1";

    /**
     * The fields have no accessors; only the constructor sets them.
     */
    private String version;
    private String product;
    private String productName;
    private String model;
    private String modelName;

    public StatisticsRequest(UUID uuid, String version, String product, String productName, String model,
                             String modelName, StatisticsRequestData data) {
        super(UpdateBaseResponse.class, URL, uuid, data);
        this.version = version;
        this.product = product;
        this.productName = productName;
        this.model = model;
        this.modelName = modelName;
    }
}
