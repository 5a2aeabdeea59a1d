package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import org.dordetix.jbb.core.comm.LocationInfo;
import org.dordetix.jbb.core.objectpool.PoolKey;

/**
 * Host and port of a server: the key under which connections to it are pooled.
 */
public final class Destination extends LocationInfo implements PoolKey {
    private static final long serialVersionUID = 3619043523402176812L;

    /**
     * Inherits equals and hashCode, so Destinations with the same host and port share one pool
     * entry.
     */
    public Destination(String host, int port) {
        super(host, port);
    }
}
