/*
 * Download location of a patch, read from the reply's file object.
 */
package ru.cynelin.agent.server.update.domain.update_list;

/**
 * Where a patch is downloaded from.
 */
public class PatchFile {

    /** Absolute download URL */
    private String url;

    public String getUrl() {
        return url;
    }
}
