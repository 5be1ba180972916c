/*
 * Patch list reply: the base status plus the patches in server order.
 */
package ru.cynelin.agent.server.update.domain.update_list;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;

/**
 * Patches newer than the version asked about, the one to install first.
 */
public class PatchResponseData extends UpdateBaseResponse {

    /**
     * A new instance holds an empty list, which is what the null-product path of
     * UpdateServerBridgeImpl returns as no updates.
     */
    private List<PatchData> patches = new ArrayList<>();

    public List<PatchData> getPatches() {
        return patches;
    }
}
