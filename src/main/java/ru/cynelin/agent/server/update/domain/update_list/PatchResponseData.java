package ru.cynelin.agent.server.update.domain.update_list;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;

/**
 * Patches newer than the version asked about, the one to install first.
 */
public class PatchResponseData extends UpdateBaseResponse {

    private List<PatchData> patches = new ArrayList<>();

    /**
     * Never null: a reply without patches gives an empty list.
     */
    public List<PatchData> getPatches() {
        if (patches == null) {
            patches = new ArrayList<>();
        }
        return patches;
    }
}
