package ru.cynelin.agent.server.update;

import java.util.UUID;

import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.semver.Version;

/**
 * Asks the update server for patches newer than the installed version.
 */
public interface UpdateServerBridge {

    /**
     * Never returns null. A null product gives an empty list.
     */
    PatchResponseData requestUpdatesList(UpdateProduct product, Version currentVersion, UUID uuid);
}
