/*
 * Round-trip test run against the HTTP_Jetty, HTTP_Grizzly and NIO_Grizzly connectivity providers,
 * once for every TransportType. For each combination it opens a server on an ephemeral port and
 * sends a 4096-byte random payload from a fresh client many times. It checks that the echoed reply
 * swaps sender and receiver and keeps the transport type and bytes.
 */
package org.dordetix.jbb.core.comm.connectivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.TransportType;

public class ConnectivityTest {

    private static final int PAYLOAD_SIZE = 4096;
    /**
     * Round trips per provider and transport type, from the system property
     * connectivityTest.iterations and defaulting to 1000.
     */
    private static final int ITERATIONS = Integer.getInteger("connectivityTest.iterations", 1000);

    private ConnectivityFactory connectivityFactory;

    @Before
    public void setUp() {
        connectivityFactory = new ConnectivityFactory();
    }

    @After
    public void tearDown() {
        // Runs after every test, so each test starts with a new factory that is shut down when it
        // ends.
        connectivityFactory.shutdown();
    }

    @Test(timeout = 30 * 60 * 1000)
    public void testHttpJetty() throws IOException, InterruptedException {
        for (TransportType type : TransportType.values()) {
            testWith("HTTP_Jetty", type);
        }
    }

    @Test(timeout = 30 * 60 * 1000)
    public void testHttpGrizzly() throws IOException, InterruptedException {
        for (TransportType type : TransportType.values()) {
            testWith("HTTP_Grizzly", type);
        }
    }

    @Test(timeout = 30 * 60 * 1000)
    public void testNioGrizzly() throws IOException, InterruptedException {
        for (TransportType type : TransportType.values()) {
            testWith("NIO_Grizzly", type);
        }
    }

    /**
     * One random payload is made per call and reused for every iteration, so each reply is
     * compared against the same bytes.
     */
    public void testWith(String name, TransportType transportType) throws IOException, InterruptedException {
        byte[] src = new byte[PAYLOAD_SIZE];
        new Random().nextBytes(src);
        Data payload = Data.wrap(src);

        ServerCallback callback = new TestServerCallback();
        // Port 0 leaves the choice to the system, so the real port has to be read back with
        // getLocalPort after open.
        Server server = connectivityFactory.getServer(name, 0, callback);
        Client client = null;
        try {
            server.open();

            int localPort = server.getLocalPort();

            for (int c = 0; c < ITERATIONS; c++) {
                // A new client is requested on every iteration rather than reusing one across the
                // loop.
                client = connectivityFactory.getClient(name, "localhost", localPort);
                Assert.assertEquals("127.0.0.1", client.resolveMyIp());

                // The packet is marked as needing an answer, so send is expected to return a reply
                // rather than null.
                Packet txPacket = new Packet("Source", "Destination", transportType, payload, true, 0);
                Packet rxPacket = client.send(txPacket);

                Assert.assertEquals(txPacket.getFrom(), rxPacket.getTo());
                Assert.assertEquals(txPacket.getTo(), rxPacket.getFrom());
                Assert.assertEquals(txPacket.getTransportType(), rxPacket.getTransportType());
                Assert.assertTrue(Arrays.equals(txPacket.getData().getArray(), rxPacket.getData().getArray()));
                // The echo callback builds its reply with the flag set to false, so an answered
                // packet never asks for a further answer.
                Assert.assertFalse(rxPacket.shouldBeAnswered());
            }

        } finally {
            // The server is closed in the finally block even when an assertion fails.
            if (server != null) {
                server.close();
            }
        }
    }

    private static class TestServerCallback implements ServerCallback {

        @Override
        public Packet handle(Packet data) {
            return new Packet(data.getTo(), data.getFrom(), data.getTransportType(), data.getData(), false, 0);
        }

    }

}
