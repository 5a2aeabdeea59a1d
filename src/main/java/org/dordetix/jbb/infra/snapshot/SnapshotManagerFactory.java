/*
 * Looks up snapshot manager providers through SpiFactory and builds managers; the provider name is
 * fixed to InMemory, so no other registered provider is chosen here.
 */
package org.dordetix.jbb.infra.snapshot;

import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.spi.SpiFactory;

public class SnapshotManagerFactory extends SpiFactory<SnapshotManagerProvider>{

    public SnapshotManagerFactory() {
        super(SnapshotManagerProvider.class);
    }

    public SnapshotManager newManager(TransportType marshaller) {
        SnapshotManagerProvider provider = get("InMemory");
        return provider.newProvider(marshaller);
    }
}
