/*
 * Holds a server's host and port as final fields that JAXB reads and writes as two XML attributes.
 * Equality and hash use both fields, and toString gives host:port.
 */
package org.dordetix.jbb.core.comm;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Network address (host and port) of the server of an interconnect.
 */
public class LocationInfo implements Serializable {
    private static final long serialVersionUID = -6245375532095424934L;

    @XmlAttribute
    private final String host;

    @XmlAttribute
    private final int port;

    /**
     * JAXB needs this no-argument constructor. Host is null and port is 0 until unmarshalling
     * fills in the attributes.
     */
    private LocationInfo() {
        // JAXB
        this(null, 0);
    }

    public LocationInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a Destination never equals a plain
        // LocationInfo that has the same host and port.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocationInfo that = (LocationInfo) o;
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
