/*
 * One patch entry of a patch list reply, giving access to its download file.
 */
package ru.cynelin.agent.server.update.domain.update_list;

/**
 * One patch of the list; the reply also names its version, which the agent does not need.
 */
public class PatchData {

    private PatchFile file;

    public PatchFile getFile() {
        return file;
    }
}
