package org.dordetix.jbb.core.comm.connectivity.jetty;

import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.ConnectivityProvider;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;
import org.eclipse.jetty.client.HttpClient;

/**
 * Packets over HTTP/1.1 with Jetty: a servlet on the server side, and one Jetty HTTP client, made on
 * first use, shared by all clients of the provider.
 */
public class HttpJettyProvider implements ConnectivityProvider {

    private HttpClient httpClient;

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
        return new JettyServer(port, callback);
    }

    @Override
    public synchronized Client newClient(String serverHost, int serverPort) {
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
