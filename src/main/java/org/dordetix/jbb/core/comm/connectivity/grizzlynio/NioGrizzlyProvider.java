package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.ConnectivityProvider;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.objectpool.ObjectPool;
import org.dordetix.jbb.core.objectpool.PerKeyQueuePool;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;
import org.glassfish.grizzly.filterchain.Filter;

/**
 * Frames over plain TCP with Grizzly NIO. All clients of a provider share one transport and one
 * pool of connections per server, made on first use.
 */
public class NioGrizzlyProvider implements ConnectivityProvider {

    private ObjectPool<Destination, PoolableConnection> pool;

    @Override
    public String getName() {
        return "NIO_Grizzly";
    }

    @Override
    public String getDescription() {
        return "Grizzly NIO over TCP";
    }

    /**
     * Filters that frame the bytes of servers between the transport and the frame codec.
     */
    protected Filter[] serverFraming() {
        return new Filter[0];
    }

    /**
     * Filters that frame the bytes of clients between the transport and the frame codec.
     */
    protected Filter[] clientFraming() {
        return new Filter[0];
    }

    @Override
    public Server newServer(int port, ServerCallback callback) {
        return new NioGrizzlyServer(port, callback, serverFraming());
    }

    @Override
    public synchronized Client newClient(String serverHost, int serverPort) {
        if (pool == null) {
            pool = new PerKeyQueuePool<>(new ConnectionFactory(clientFraming()),
                    JbbProperties.getInstance().getConnectivityClientConnectionPoolSize());
        }
        return new NioGrizzlyClient(pool, new Destination(serverHost, serverPort));
    }

    /**
     * Closes every client connection; the next client makes a new pool.
     */
    @Override
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    /**
     * Nothing is measured here.
     */
    @Override
    public void instrument(Probe probe) {
    }

    @Override
    public void sample() {
    }
}
