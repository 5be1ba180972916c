/*
 * Sends the results of earlier tasks to the poll method and gets new tasks back in a PollResponse.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import java.util.List;
import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.task.TaskResult;

/**
 * Reports the results of earlier tasks and asks for new ones.
 */
public class PollRequest extends BaseRequest<PollResponse> {

    public PollRequest(UUID uuid, List<TaskResult> taskResults) {
        super(PollResponse.class, HubMethodMapping.POLL.getUrl(), uuid, new Data(taskResults));
    }

    private static class Data implements BaseRequestData {
        private final List<TaskResult> taskResults;

        Data(List<TaskResult> taskResults) {
            // The list is stored as given, not copied, so changes the caller makes before the
            // request is sent show in the payload.
            this.taskResults = taskResults;
        }
    }
}
