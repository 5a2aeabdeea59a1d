/*
 * Turns an incoming packet into the packet sent back as the reply.
 */
package org.dordetix.jbb.core.comm.connectivity;

import org.dordetix.jbb.core.comm.Packet;

/**
 * Incoming data handler
 *
 */
public interface ServerCallback {

    Packet handle(Packet data);

}
