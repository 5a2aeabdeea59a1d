/*
 * Creates Jetty servers and clients and reports their load. newClient builds and starts the shared
 * Jetty HttpClient on its first call, sized from the properties. shutdown stops that client and
 * clears the field, so a later newClient starts a fresh one. Servers made by newServer are
 * remembered so sample() can read their thread pools. All samples go to the probe set by
 * instrument, which is an empty probe until then. The methods that touch the client or the probe
 * are synchronized.
 */
package org.dordetix.jbb.core.comm.connectivity.jetty;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.ConnectivityProvider;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;
import org.eclipse.jetty.client.AbstractConnectionPool;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpDestination;
import org.eclipse.jetty.client.api.Destination;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Packets over HTTP/1.1 with Jetty: a servlet on the server side, and one Jetty HTTP client, made on
 * first use, shared by all clients of the provider.
 */
public class HttpJettyProvider implements ConnectivityProvider {

    private HttpClient httpClient;
    /**
     * The set is concurrent because newServer is not synchronized, while sample() iterates over
     * it.
     */
    private final Set<JettyServer> servers = ConcurrentHashMap.newKeySet();
    private Probe probe = new EmptyProbe();

    @Override
    public String getName() {
        return "HTTP_Jetty";
    }

    @Override
    public String getDescription() {
        return "Jetty HTTP";
    }

    @Override
    public Server newServer(int port, ServerCallback callback) {
        JettyServer server = new JettyServer(port, callback);
        servers.add(server);
        return server;
    }

    @Override
    public synchronized Client newClient(String serverHost, int serverPort) {
        // Synchronization ensures only one HttpClient is created. If start fails, the field stays
        // null and the next call tries again.
        if (httpClient == null) {
            JbbProperties properties = JbbProperties.getInstance();
            HttpClient client = new HttpClient();
            client.setMaxConnectionsPerDestination(properties.getConnectivityClientConnectionPoolSize());
            client.setConnectTimeout(properties.getConnectTimeout());
            try {
                client.start();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the Jetty HTTP client", e);
            }
            httpClient = client;
        }
        return new JettyClient(httpClient, serverHost, serverPort);
    }

    @Override
    public synchronized void shutdown() {
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot stop the Jetty HTTP client", e);
            }
            httpClient = null;
        }
    }

    @Override
    public synchronized void instrument(Probe probe) {
        this.probe = probe;
    }

    /**
     * Samples the threads of the client and of the servers, and the connections of the client to
     * each server.
     */
    @Override
    public synchronized void sample() {
        if (httpClient != null) {
            threads("client.threads.", (QueuedThreadPool) httpClient.getExecutor());
            for (Destination destination : httpClient.getDestinations()) {
                // For example, a destination at host h, port 8080 gives samples named
                // client.connections.{h:8080}.capacity and client.connections.{h:8080}.busy.
                String prefix = "client.connections.{" + destination.getHost() + ":" + destination.getPort() + "}.";
                // capacity is the most connections the pool may open, which comes from the pool
                // size property set on the client. busy is the number currently in use.
                AbstractConnectionPool pool = (AbstractConnectionPool) ((HttpDestination) destination).getConnectionPool();
                probe.sample(prefix + "capacity", pool.getMaxConnectionCount());
                probe.sample(prefix + "busy", pool.getActiveConnectionCount());
            }
        }
        for (JettyServer server : servers) {
            // Each server is keyed by the port it actually listens on, as in
            // server.{8080}.threads.busy. The server must have been opened for its pool and port
            // to exist.
            threads("server.{" + server.getLocalPort() + "}.threads.", (QueuedThreadPool) server.server.getThreadPool());
        }
    }

    /**
     * Reports live, busy and maximum threads under the prefix, for example client.threads.alive.
     */
    private void threads(String prefix, QueuedThreadPool pool) {
        probe.sample(prefix + "alive", pool.getThreads());
        probe.sample(prefix + "busy", pool.getBusyThreads());
        probe.sample(prefix + "max", pool.getMaxThreads());
    }
}
