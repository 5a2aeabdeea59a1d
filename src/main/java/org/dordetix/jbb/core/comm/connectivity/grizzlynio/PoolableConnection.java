package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto.ProtocolDataUnit;
import org.dordetix.jbb.core.objectpool.Poolable;
import org.dordetix.jbb.core.threadpools.SettableFuture;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.attributes.Attribute;

/**
 * A client connection to a server, used for one exchange at a time: the frame read next on it
 * completes the future installed for the exchange.
 */
public class PoolableConnection implements Poolable, FutureHolder {

    /**
     * The future waiting for the next frame read on a connection.
     */
    static final Attribute<SettableFuture<ProtocolDataUnit>> FUTURE =
            Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute(PoolableConnection.class.getName() + ".future");

    /**
     * Only the connection is held; the pending future lives on the connection itself, under
     * FUTURE.
     */
    @SuppressWarnings("rawtypes")
    private final Connection connection;

    @SuppressWarnings("rawtypes")
    PoolableConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Replaces the future of any earlier exchange on this connection, so only the latest one can
     * be completed by the next frame read.
     */
    @Override
    public void resetFuture(SettableFuture<ProtocolDataUnit> future) {
        FUTURE.set(connection, future);
    }

    /**
     * Writes the frame and waits for the frame that answers it.
     *
     * @throws IOException if the write fails, the connection closes or no answer comes in time
     */
    @SuppressWarnings("unchecked")
    ProtocolDataUnit exchange(ProtocolDataUnit request, long timeoutMillis) throws IOException, InterruptedException {
        // A fresh future per exchange, installed before the write so an answer read right after
        // the write already finds it.
        final SettableFuture<ProtocolDataUnit> future = new SettableFuture<>();
        resetFuture(future);
        // Only a failed write completes the future here; on success it is left for the answering
        // frame.
        connection.write(request, new EmptyCompletionHandler<WriteResult>() {
            @Override
            public void failed(Throwable throwable) {
                future.setException(throwable);
            }
        });
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause so callers see the write or read failure itself.
            throw new IOException("Exchange with " + connection.getPeerAddress() + " failed", e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("No answer from " + connection.getPeerAddress() + " in " + timeoutMillis + " ms", e);
        }
    }

    boolean isOpen() {
        return connection.isOpen();
    }

    @Override
    public void dispose() {
        // Closes without throwing, so disposing a broken connection cannot fail the pool.
        connection.closeSilently();
    }
}
