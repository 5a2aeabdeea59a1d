/*
 * Loadable plug-in that creates a SnapshotManager bound to the given transport type.
 */
package org.dordetix.jbb.infra.snapshot;

import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.spi.LoadableProvider;

public interface SnapshotManagerProvider extends LoadableProvider {
    SnapshotManager newProvider(TransportType marshaller);
}
