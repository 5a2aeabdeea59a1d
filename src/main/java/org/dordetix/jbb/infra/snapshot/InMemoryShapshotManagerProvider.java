/*
 * Service provider registered under the name InMemory that creates heap-backed
 * InMemorySnapshotManager instances for a given transport type; shutdown does nothing because no
 * external storage is held.
 */
package org.dordetix.jbb.infra.snapshot;

import org.dordetix.jbb.core.comm.transport.TransportType;

public class InMemoryShapshotManagerProvider implements SnapshotManagerProvider {

    @Override
    public String getName() {
        return "InMemory";
    }

    @Override
    public String getDescription() {
        return "Stores snapshots in heap memory";
    }

    @Override
    public void shutdown() {
        // No storage
    }

    @Override
    public SnapshotManager newProvider(TransportType marshaller) {
        return new InMemorySnapshotManager(marshaller);
    }
}
