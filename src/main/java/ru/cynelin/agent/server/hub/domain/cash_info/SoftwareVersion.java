/*
 * Base of the versions entries; it holds a type tag and version text that subclass constructors
 * set once. equals needs the exact same runtime class, so a KKTVersion never equals another
 * subclass's entry even when type and version match.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;

/**
 * One entry of the cash info "versions" list: {"type": "AGENT", "version": "1.2.3"}.
 */
public abstract class SoftwareVersion {

    private String type;
    private String version;

    /**
     * Protected, so only subclasses choose the type tag.
     */
    protected SoftwareVersion(String type, String version) {
        this.type = type;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SoftwareVersion that = (SoftwareVersion) o;
        return Objects.equals(type, that.type) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, version);
    }
}
