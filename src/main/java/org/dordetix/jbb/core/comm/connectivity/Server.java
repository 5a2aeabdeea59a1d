package org.dordetix.jbb.core.comm.connectivity;

import java.io.IOException;

/**
 * Network server abstraction.
 *
 */
public interface Server {

    /**
     * Open server, start listening on specified port/endpoint.
     * @throws IOException if server can't be opened
     */
    void open() throws IOException;

    /**
     * Close server.
     */
    void close();

    /**
     * @return port number on which the server has bootstrapped, useful when no fixed port
     * was specified.
     */
    int getLocalPort();

}
