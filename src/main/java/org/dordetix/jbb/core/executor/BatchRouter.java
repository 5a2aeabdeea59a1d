/*
 * Declares a batch router: a connection client with a shutdown operation.
 */
package org.dordetix.jbb.core.executor;

import org.dordetix.jbb.core.comm.ConnectionClient;

public interface BatchRouter extends ConnectionClient {
    void shutdown();
}
