/*
 * Client for one Destination. Each exchange takes an open connection from the pool it shares with
 * the provider's other clients. It writes one frame, waits up to readTimeout for the reply, and
 * releases the connection. If the exchange threw, the connection is destroyed instead. Pool errors
 * become IOException, and so does a FAILURE reply, after the connection has been released.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.io.IOException;

import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnit;
import org.dordetix.jbb.core.objectpool.ObjectPool;
import org.dordetix.jbb.core.objectpool.PoolException;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Client of one server: each exchange takes a connection from the shared pool, writes a frame,
 * waits for the answering frame and gives the connection back. A connection that failed is
 * destroyed instead.
 */
public class NioGrizzlyClient implements Client {

    private final ObjectPool<Destination, PoolableConnection> pool;
    private final Destination destination;
    private final int readTimeout = JbbProperties.getInstance().getReadTimeout();

    public NioGrizzlyClient(ObjectPool<Destination, PoolableConnection> pool, Destination destination) {
        this.pool = pool;
        this.destination = destination;
    }

    @Override
    public Packet send(Packet packet) throws IOException, InterruptedException {
        ProtocolDataUnit reply = exchange(ProtocolDataUnit.of(packet));
        // The server acknowledges one-way packets too, so a reply is always read. It becomes a
        // packet only when an answer was asked for.
        return packet.shouldBeAnswered() ? reply.toPacket() : null;
    }

    @Override
    public String resolveMyIp() throws IOException, InterruptedException {
        return exchange(ProtocolDataUnit.text(ProtocolDataUnit.Type.RESOLVE_IP, "")).getText();
    }

    private ProtocolDataUnit exchange(ProtocolDataUnit request) throws IOException, InterruptedException {
        PoolableConnection connection = acquire();
        ProtocolDataUnit reply;
        try {
            reply = connection.exchange(request, readTimeout);
        } catch (IOException | InterruptedException | RuntimeException e) {
            pool.destroy(destination, connection);
            throw e;
        }
        pool.release(destination, connection);
        // A FAILURE frame still arrived over a working connection, which is why the connection was
        // released before this check.
        if (reply.getType() == ProtocolDataUnit.Type.FAILURE) {
            throw new IOException(destination + " failed: " + reply.getText());
        }
        return reply;
    }

    /**
     * A pooled connection that is still open; connections the server closed meanwhile are destroyed.
     */
    private PoolableConnection acquire() throws IOException, InterruptedException {
        try {
            PoolableConnection connection = pool.acquire(destination);
            // Loops until it gets an open connection. Each closed one is destroyed, so the pool
            // does not hand it out again.
            while (!connection.isOpen()) {
                pool.destroy(destination, connection);
                connection = pool.acquire(destination);
            }
            return connection;
        } catch (PoolException e) {
            throw new IOException(e.getMessage(), e.getCause());
        }
    }
}
