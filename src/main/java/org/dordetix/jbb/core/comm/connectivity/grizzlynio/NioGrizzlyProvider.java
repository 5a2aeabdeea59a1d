package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.ConnectivityProvider;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.objectpool.ObjectPool;
import org.dordetix.jbb.core.objectpool.PerKeyQueuePool;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;
import org.glassfish.grizzly.filterchain.Filter;

/**
 * Frames over plain TCP with Grizzly NIO. All clients of a provider share one transport and one
 * pool of connections per server, made on first use.
 */
public class NioGrizzlyProvider implements ConnectivityProvider {

    /**
     * Made together with connections on the first newClient, under this object's lock.
     */
    private ObjectPool<Destination, PoolableConnection> pool;
    private ConnectionFactory connections;
    /**
     * Read only by sample; close does not take a server out of this set.
     */
    private final Set<NioGrizzlyServer> servers = ConcurrentHashMap.newKeySet();
    /**
     * Starts as an empty probe so that instrument and sample work before a real probe is given.
     */
    private Probe probe = new EmptyProbe();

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
        // Subclasses override this to add framing; a new array is made on each call.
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
        NioGrizzlyServer server = new NioGrizzlyServer(port, callback, serverFraming());
        servers.add(server);
        return server;
    }

    @Override
    public synchronized Client newClient(String serverHost, int serverPort) {
        // Providers used only for servers never start a client transport.
        if (pool == null) {
            connections = new ConnectionFactory(clientFraming());
            pool = new PerKeyQueuePool<>(connections, JbbProperties.getInstance().getConnectivityClientConnectionPoolSize());
            // A pool made after instrument was called still gets the probe it was given.
            instrument(probe);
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

    @Override
    public synchronized void instrument(Probe probe) {
        this.probe = probe;
        if (pool != null) {
            // The pool reports under the child "client", then "connections".
            pool.instrument(probe.getChild("client").getChild("connections"));
        }
    }

    /**
     * Samples the connections of the pool and the threads of the client's selector pool and of the
     * servers' worker pools, the pools that read and handle the frames.
     */
    @Override
    public synchronized void sample() {
        if (pool != null) {
            pool.sample();
            // Whenever pool is set, connections is set too, since both are made together.
            connections.threads.sample(probe, "client.threads.");
            probe.sample("client.threads.max", connections.transport.getKernelThreadPoolConfig().getMaxPoolSize());
        }
        for (NioGrizzlyServer server : servers) {
            // Keys carry the bound port; a server on port 8080 gives "server.{8080}.threads.max".
            // A server not yet opened reports port 0.
            server.threads.sample(probe, "server.{" + server.getLocalPort() + "}.threads.");
            probe.sample("server.{" + server.getLocalPort() + "}.threads.max", server.transport.getWorkerThreadPoolConfig().getMaxPoolSize());
        }
    }
}
