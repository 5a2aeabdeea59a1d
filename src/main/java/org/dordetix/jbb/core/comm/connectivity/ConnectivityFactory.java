package org.dordetix.jbb.core.comm.connectivity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.spi.SpiFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Makes servers and clients of the connectivity providers named by {@link ConnectivityProvider#getName()};
 * without a name, of the one that specjbb.comm.connect.type names. Each factory has its own
 * providers, which {@link #shutdown()} shuts down.
 */
public class ConnectivityFactory extends SpiFactory<ConnectivityProvider> {

    /**
     * Concurrent, because servers and clients may be made while instrument, sample or shutdown
     * iterate. Such iteration is weakly consistent and may miss a provider added meanwhile.
     */
    private final Set<ConnectivityProvider> used = ConcurrentHashMap.newKeySet();

    public ConnectivityFactory() {
        super(ConnectivityProvider.class);
    }

    public Server getServer(int port, ServerCallback callback) {
        // The default provider name is read from the properties on every call.
        return getServer(JbbProperties.getInstance().getConnectivityType(), port, callback);
    }

    public Server getServer(String name, int port, ServerCallback callback) {
        return provider(name).newServer(port, callback);
    }

    public Client getClient(String host, int port) {
        return getClient(JbbProperties.getInstance().getConnectivityType(), host, port);
    }

    public Client getClient(String name, String host, int port) {
        return provider(name).newClient(host, port);
    }

    /**
     * Hands the probe on to the providers in use.
     */
    public void instrument(Probe probe) {
        // A provider first used after this call does not get the probe from here.
        for (ConnectivityProvider provider : used) {
            provider.instrument(probe);
        }
    }

    public void sample() {
        for (ConnectivityProvider provider : used) {
            provider.sample();
        }
    }

    public void shutdown() {
        for (ConnectivityProvider provider : used) {
            provider.shutdown();
        }
        // After this the set is empty; the next server or client adds its provider again.
        used.clear();
    }

    private ConnectivityProvider provider(String name) {
        ConnectivityProvider provider = get(name);
        // Recorded on use, so instrument, sample and shutdown touch only providers that made a
        // server or client.
        used.add(provider);
        return provider;
    }
}
