package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnit;
import org.dordetix.jbb.core.threadpools.SettableFuture;

/**
 * Allows setting a reusable future to the {@link PoolableConnection}
 */
public interface FutureHolder {

    /**
     * Installs a fresh future for the next response, allowing a pooled connection to be reused
     * across requests.
     */
    void resetFuture(SettableFuture<ProtocolDataUnit> future);

}
