/*
 * Stress test for pooled Grizzly NIO connections. It starts an echo server on fixed port 12345 and
 * acquires 256 pooled connections to it. It then repeatedly destroys a randomly chosen connection
 * and acquires a replacement in the same slot. The replacement step retries until it succeeds, so
 * each pass ends with the full set of connections restored.
 */
package org.dordetix.jbb.core.comm.connectivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.ConnectionFactory;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.Destination;
import org.dordetix.jbb.core.comm.connectivity.grizzlynio.PoolableConnection;
import org.dordetix.jbb.core.objectpool.ObjectPool;
import org.dordetix.jbb.core.objectpool.PerKeyQueuePool;
import org.dordetix.jbb.core.objectpool.PoolException;

public class ConnectionsTest {
    private static final int NUM_CONNECTIONS = 256;
    /**
     * Number of successful destroy-and-replace passes, read from the system property
     * connectionsTest.iterations and defaulting to 1000.
     */
    private static final int NUM_ITERATIONS = Integer.getInteger("connectionsTest.iterations", 1000);

    private static final int PORT = 12345;

    @Test(timeout = 30 * 60 * 1000)
    public void test() throws PoolException, InterruptedException, IOException, ExecutionException {
        Destination destination = new Destination("localhost", PORT);
        Server server = new ConnectivityFactory().getServer(PORT, new TestServerCallback());
        server.open();

        // The pool size passed here is the same 256 as the number of connections the test holds at
        // once.
        ObjectPool<Destination, PoolableConnection> objectPool = new PerKeyQueuePool<>(new ConnectionFactory(), NUM_CONNECTIONS);

        List<PoolableConnection> connections = new ArrayList<>();

        for (int c = 0; c < NUM_CONNECTIONS; c++) {
            connections.add(objectPool.acquire(destination));
        }

        // The counter only advances after a replacement is acquired, so failed attempts do not
        // count as passes.
        for (int c = 0; c < NUM_ITERATIONS; ) {
            System.err.println("destroy-create, pass=" + c);
            int index = ThreadLocalRandom.current().nextInt(0, NUM_CONNECTIONS);
            PoolableConnection connection = connections.get(index);
            // The connection is destroyed rather than released, so the acquire below must obtain a
            // new connection for the same destination.
            objectPool.destroy(destination, connection);
            while (true) {
                try {
                    connections.set(index, objectPool.acquire(destination));
                    c++;
                    break;
                } catch (PoolException p) {
                    System.err.println("Caught exception: " + p + ", waiting and trying again");
                    // On PoolException the loop sleeps one second and tries again with the same
                    // index.
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        }

        server.close();
    }

    private static class TestServerCallback implements ServerCallback {

        @Override
        public Packet handle(Packet data) {
            // Echoes the packet back with sender and receiver swapped and the reply marked as not
            // needing an answer.
            return new Packet(data.getTo(), data.getFrom(), data.getTransportType(), data.getData(), false, 0);
        }

    }

}
