package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.util.Objects;

import org.dordetix.jbb.core.objectpool.PoolKey;

/**
 * Host and port of a server: the key under which connections to it are pooled.
 */
public final class Destination implements PoolKey {

    private final String host;
    private final int port;

    public Destination(String host, int port) {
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
        if (!(o instanceof Destination)) {
            return false;
        }
        Destination that = (Destination) o;
        return port == that.port && host.equals(that.host);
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
