package org.dordetix.jbb.core.comm.connectivity;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.spi.LoadableProvider;

/**
 * Pluggable connectivity implementation that also exposes measurements.
 */
public interface ConnectivityProvider extends LoadableProvider, Measurable {

    Server newServer(int port, ServerCallback callback);

    /**
     * Each call is expected to return a client bound to one server host and port.
     */
    Client newClient(String serverHost, int serverPort);

}
