/*
 * Serializable bean for one OFD provider. The fluent setters return the same object so requisites
 * can be chained, while id is set only through the full constructor. equals and hashCode cover all
 * six fields, so they agree with each other.
 */
package ru.cynelin.agent.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Fiscal data operator (OFD): requisites and the server the device sends documents to.
 */
public class OfdProvider implements Serializable {
    /**
     * Declared explicitly so the serialized form does not depend on the default identifier
     * computed from the class.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String inn;
    private String host;
    private int port;
    /** Receipt check site */
    private String url;

    /**
     * Leaves every field null and the port 0; the id then stays null, since it has no setter.
     */
    public OfdProvider() {
    }

    public OfdProvider(Long id, String name, String inn, String host, int port, String url) {
        this.id = id;
        this.name = name;
        this.inn = inn;
        this.host = host;
        this.port = port;
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public OfdProvider setName(String name) {
        this.name = name;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public OfdProvider setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getHost() {
        return host;
    }

    public OfdProvider setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public OfdProvider setPort(int port) {
        this.port = port;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public OfdProvider setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OfdProvider that = (OfdProvider) o;
        // Because id is compared, two providers with the same requisites and server but different
        // ids, or one with a null id, are not equal.
        return port == that.port &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(inn, that.inn) &&
                Objects.equals(host, that.host) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // The hash is built from mutable fields, so a provider changed through a setter while it
        // is a key in a hash set or map is no longer found there.
        return Objects.hash(id, name, inn, host, port, url);
    }

    @Override
    public String toString() {
        return "OfdProvider{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", inn='" + inn + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", url='" + url + '\'' +
                '}';
    }
}
