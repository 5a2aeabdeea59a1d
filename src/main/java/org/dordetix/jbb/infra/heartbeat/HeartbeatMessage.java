/*
 * Message exchanged by HeartbeatWatchdog peers, always reporting itself as durable through
 * isDurable.
 */
package org.dordetix.jbb.infra.heartbeat;

import org.dordetix.jbb.infra.request.InfraMessage;

public class HeartbeatMessage extends InfraMessage {

    private static final long serialVersionUID = -2607997297306027534L;

    @Override
    public boolean isDurable() {
        return true;
    }
}
