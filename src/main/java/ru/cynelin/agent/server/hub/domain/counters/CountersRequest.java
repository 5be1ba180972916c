/*
 * Posts shift counters to the counters hub method. The constructor packs the five values into a
 * private immutable payload, and the hub answers with only a result code.
 */
package ru.cynelin.agent.server.hub.domain.counters;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.HubResponse;

/**
 * Shift counters; sums are in kopecks, net of returns.
 */
public class CountersRequest extends BaseRequest<HubResponse> {

    /**
     * Values pass through unchanged, with no sign or range check, so a negative net sum is sent as
     * it is.
     */
    public CountersRequest(UUID uuid, long cashSum, long cashlessSum, long cashEnd, long unsentOfdDocuments, ShiftStatus shiftStatus) {
        super(HubResponse.class, HubMethodMapping.COUNTERS.getUrl(), uuid,
                new Data(cashSum, cashlessSum, cashEnd, unsentOfdDocuments, shiftStatus));
    }

    /**
     * Every field is final and set once, so the payload cannot change after the request is built.
     */
    private static class Data implements BaseRequestData {
        private final long cashSum;
        private final long cashlessSum;
        private final long cashEnd;
        /**
         * A count of documents, not a sum in kopecks like the three fields above.
         */
        private final long unsentOfdDocuments;
        private final ShiftStatus shiftStatus;

        Data(long cashSum, long cashlessSum, long cashEnd, long unsentOfdDocuments, ShiftStatus shiftStatus) {
            this.cashSum = cashSum;
            this.cashlessSum = cashlessSum;
            this.cashEnd = cashEnd;
            this.unsentOfdDocuments = unsentOfdDocuments;
            this.shiftStatus = shiftStatus;
        }
    }
}
