/*
 * Serves the frame protocol. The constructor builds the filter chain only. open builds and starts
 * the TCP transport, binds the port and records the port actually bound, and close shuts the
 * transport down. Every frame reaches ServerFilter on a worker thread. Each request gets one frame
 * back: a FAILURE frame carrying the exception text if handling throws, or an ACK written before
 * the callback runs for one-way packets. The static chain and stop are also used by the client's
 * ConnectionFactory.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnit;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnitDecoder;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnitEncoder;
import org.dordetix.jbb.util.JbbProperties;
import org.glassfish.grizzly.Transport;
import org.glassfish.grizzly.filterchain.AbstractCodecFilter;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

/**
 * Server reading frames over TCP and answering each one on the worker thread that read it: a packet
 * with its callback's reply, a one-way packet with an acknowledgement sent before the callback
 * runs, and an address request with the client's address as this server sees it.
 */
public class NioGrizzlyServer implements Server {

    private static final Logger LOGGER = Logger.getLogger(NioGrizzlyServer.class.getName());

    /**
     * The port asked for. It may differ from localPort; for example, port 0 lets the system
     * choose.
     */
    private final int port;
    private final FilterChain chain;
    /**
     * Null until open. It is package-visible so the provider can read the worker pool's max size.
     */
    TCPNIOTransport transport;
    final ThreadCounter threads = new ThreadCounter();
    /**
     * Stays 0 until open has bound and started the transport.
     */
    private int localPort;

    /**
     * @param framing filters put between the transport and the frame codec, outermost first
     */
    public NioGrizzlyServer(int port, ServerCallback callback, Filter... framing) {
        this.port = port;
        this.chain = chain(framing, new ServerFilter(callback));
    }

    /**
     * The chain from the transport through the framing filters and the frame codec to the handler.
     */
    static FilterChain chain(Filter[] framing, Filter handler) {
        // Order matters: reads pass from the transport down through the framing filters, codec and
        // handler, and writes pass back up in reverse. As a result, frames are encoded before any
        // framing filter sees them.
        FilterChainBuilder builder = FilterChainBuilder.stateless().add(new TransportFilter());
        for (Filter filter : framing) {
            builder.add(filter);
        }
        // The empty anonymous subclass exists because AbstractCodecFilter is abstract. It decodes
        // bytes into ProtocolDataUnit on read and encodes on write.
        return builder.add(new AbstractCodecFilter<>(new ProtocolDataUnitDecoder(), new ProtocolDataUnitEncoder()) { })
                .add(handler)
                .build();
    }

    @Override
    public void open() throws IOException {
        JbbProperties properties = JbbProperties.getInstance();
        ThreadPoolConfig workers = ThreadPoolConfig.defaultConfig()
                .setPoolName("connectivity-server-" + port)
                .setCorePoolSize(properties.getConnectivityWorkerMinThreads())
                .setMaxPoolSize(properties.getConnectivityWorkerMaxThreads());
        // The probe goes on the config before build, so the worker pool is created with threads
        // counting it.
        workers.getInitialMonitoringConfig().addProbes(threads);
        transport = TCPNIOTransportBuilder.newInstance()
                .setWorkerThreadPoolConfig(workers)
                .setReuseAddress(true)
                .setProcessor(chain)
                .build();
        // Only a positive setting overrides the runner count. A value of 0 or less keeps Grizzly's
        // default.
        if (properties.getConnectivitySelectorRunnersCount() > 0) {
            transport.setSelectorRunnersCount(properties.getConnectivitySelectorRunnersCount());
        }
        transport.setWriteTimeout(properties.getWriteTimeout(), TimeUnit.MILLISECONDS);
        try {
            // If bind or start throws, the catch stops the half-built transport, closing whatever
            // it opened, before rethrowing.
            TCPNIOServerConnection connection = transport.bind(port);
            transport.start();
            // Read back from the bound socket, so a requested port 0 reports the port actually in
            // use.
            localPort = ((InetSocketAddress) connection.getLocalAddress()).getPort();
        } catch (IOException e) {
            stop(transport);
            throw e;
        }
    }

    @Override
    public void close() {
        // Before open there is no transport, and close does nothing.
        if (transport != null) {
            stop(transport);
        }
    }

    /**
     * Stops the transport at once, closing its connections.
     */
    static void stop(Transport transport) {
        try {
            // shutdownNow stops at once without waiting for pending work. A failure is only
            // logged, so the caller's shutdown carries on.
            transport.shutdownNow();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot stop " + transport.getName(), e);
        }
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    private static class ServerFilter extends BaseFilter {

        private final ServerCallback callback;

        ServerFilter(ServerCallback callback) {
            this.callback = callback;
        }

        @Override
        public NextAction handleRead(FilterChainContext ctx) throws IOException {
            ProtocolDataUnit request = ctx.getMessage();
            ProtocolDataUnit reply;
            try {
                // Replies with the peer socket's address, so the client learns its address as this
                // server sees it.
                if (request.getType() == ProtocolDataUnit.Type.RESOLVE_IP) {
                    InetSocketAddress peer = (InetSocketAddress) ctx.getConnection().getPeerAddress();
                    reply = ProtocolDataUnit.text(ProtocolDataUnit.Type.RESOLVE_IP, peer.getAddress().getHostAddress());
                } else if (request.getType() != ProtocolDataUnit.Type.PACKET) {
                    reply = ProtocolDataUnit.text(ProtocolDataUnit.Type.FAILURE, "Unexpected " + request.getType());
                } else {
                    Packet packet = request.toPacket();
                    if (!packet.shouldBeAnswered()) {
                        // The ACK is written first, so the sender stops waiting before the
                        // callback runs on this worker thread. Its result is discarded.
                        ctx.write(ProtocolDataUnit.text(ProtocolDataUnit.Type.ACK, ""));
                        handleOneWay(packet);
                        return ctx.getStopAction();
                    }
                    reply = ProtocolDataUnit.of(callback.handle(packet));
                }
            } catch (IOException | RuntimeException e) {
                // An IOException or RuntimeException from decoding or from the callback is sent
                // back as a FAILURE frame carrying e.toString().
                LOGGER.log(Level.WARNING, "Cannot handle " + request.getType(), e);
                reply = ProtocolDataUnit.text(ProtocolDataUnit.Type.FAILURE, e.toString());
            }
            // Each request on this path gets exactly one reply frame, which the client's exchange
            // is waiting for.
            ctx.write(reply);
            return ctx.getStopAction();
        }

        /**
         * The ACK has already gone, so a RuntimeException from the callback can only be logged,
         * not reported to the sender.
         */
        private void handleOneWay(Packet packet) {
            try {
                callback.handle(packet);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Cannot handle one-way " + packet, e);
            }
        }
    }
}
