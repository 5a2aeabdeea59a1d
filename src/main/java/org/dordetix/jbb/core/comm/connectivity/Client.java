package org.dordetix.jbb.core.comm.connectivity;

import java.io.IOException;

import org.dordetix.jbb.core.comm.Packet;

/**
 * Network connectivity Client abstraction. Used by data senders/receivers.
 */
public interface Client {

    /**
     * Send data.
     * @param data to send.
     * @return {@link Packet} with data or {@literal null} if the packet is "one way".
     * @throws IOException if the sending or reception fails
     * @throws InterruptedException if this thread is interrupted
     */
    Packet send(Packet data) throws IOException, InterruptedException;

    /**
     * Discover IP address for the client - may be useful on Virtual machines to facilitate direct
     * transport when Loopback can not be used
     * @return facilitating Client address as String
     * @throws IOException error
     * @throws InterruptedException if this thread is interrupted
     */
    String resolveMyIp() throws IOException, InterruptedException;

}
