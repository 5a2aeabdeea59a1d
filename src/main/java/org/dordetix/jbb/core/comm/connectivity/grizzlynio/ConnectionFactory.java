/*
 * Makes client connections for the pool, which keys them by Destination. One TCP transport,
 * started in the constructor, carries every connection. Its chain decodes frames, and ClientFilter
 * completes the SettableFuture kept for that connection in PoolableConnection.FUTURE, or fails it
 * when the connection closes. get connects within connectTimeout and wraps the result. shutdown
 * stops the transport. The kernel pool that reads replies is sized and probed here so that threads
 * can count it.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnit;
import org.dordetix.jbb.core.objectpool.ObjectFactory;
import org.dordetix.jbb.core.objectpool.PoolException;
import org.dordetix.jbb.core.threadpools.SettableFuture;
import org.dordetix.jbb.util.JbbProperties;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.strategies.SameThreadIOStrategy;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

/**
 * Opens client connections over one shared transport. The frames read on a connection complete
 * the future its {@link PoolableConnection} installed.
 */
public class ConnectionFactory implements ObjectFactory<Destination, PoolableConnection> {

    final TCPNIOTransport transport;
    /**
     * Counts the kernel pool's threads through the probe added below. NioGrizzlyProvider samples
     * it.
     */
    final ThreadCounter threads = new ThreadCounter();
    private final int connectTimeout;

    public ConnectionFactory() {
        this(new Filter[0]);
    }

    /**
     * @param framing filters put between the transport and the frame codec, outermost first
     */
    public ConnectionFactory(Filter... framing) {
        JbbProperties properties = JbbProperties.getInstance();
        connectTimeout = properties.getConnectTimeout();
        // SameThreadIOStrategy runs the filter chain on the selector thread that read the bytes,
        // so replies reach the waiting futures without a worker pool.
        transport = TCPNIOTransportBuilder.newInstance()
                .setIOStrategy(SameThreadIOStrategy.getInstance())
                .setProcessor(NioGrizzlyServer.chain(framing, new ClientFilter()))
                .build();
        transport.setWriteTimeout(properties.getWriteTimeout(), TimeUnit.MILLISECONDS);
        // The selector threads read the replies; their pool is made here, as Grizzly would, to count them.
        int runners = transport.getSelectorRunnersCount();
        // Core and max size are both the selector runner count, which fixes the pool at one thread
        // per runner. For example, 4 runners give 4 threads.
        transport.setKernelThreadPoolConfig(ThreadPoolConfig.defaultConfig().setPoolName("grizzly-nio-kernel")
                .setCorePoolSize(runners).setMaxPoolSize(runners));
        // Added to the initial monitoring config before start, so the pool is built with the probe
        // attached.
        transport.getKernelThreadPoolConfig().getInitialMonitoringConfig().addProbes(threads);
        try {
            // A failed start leaves the constructor as UncheckedIOException, so callers get no
            // checked exception.
            transport.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PoolableConnection get(Destination destination) throws PoolException, InterruptedException {
        Future<Connection> connecting = transport.connect(destination.getHost(), destination.getPort());
        try {
            return new PoolableConnection(connecting.get(connectTimeout, TimeUnit.MILLISECONDS));
        } catch (ExecutionException e) {
            // The cause of the failed connect is passed on, so the PoolException carries the real
            // error.
            throw new PoolException("Cannot connect to " + destination, e.getCause());
        } catch (TimeoutException e) {
            // Cancels the pending connect before the timeout is reported.
            connecting.cancel(true);
            throw new PoolException("No connection to " + destination + " in " + connectTimeout + " ms", e);
        }
    }

    /**
     * Closes the transport and with it every connection it opened.
     */
    @Override
    public void shutdown() {
        NioGrizzlyServer.stop(transport);
    }

    /**
     * Hands each frame read to the future waiting on its connection.
     */
    private static class ClientFilter extends BaseFilter {

        @Override
        public NextAction handleRead(FilterChainContext ctx) throws IOException {
            // remove rather than get completes each future at most once. A frame that arrives when
            // nothing is waiting is dropped.
            SettableFuture<ProtocolDataUnit> future = PoolableConnection.FUTURE.remove(ctx.getConnection());
            if (future != null) {
                future.set(ctx.<ProtocolDataUnit>getMessage());
            }
            // The stop action ends the chain here, so the frame is consumed.
            return ctx.getStopAction();
        }

        @Override
        public NextAction handleClose(FilterChainContext ctx) throws IOException {
            // A waiting exchange fails at once with IOException rather than running out its read
            // timeout. The invoke action lets the close go on along the chain.
            SettableFuture<ProtocolDataUnit> future = PoolableConnection.FUTURE.remove(ctx.getConnection());
            if (future != null) {
                future.setException(new IOException("Connection to " + ctx.getConnection().getPeerAddress() + " closed"));
            }
            return ctx.getInvokeAction();
        }
    }
}
