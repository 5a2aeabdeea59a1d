/*
 * Request carrying one log-transfer frame and the name of the agent that sent it. It hints the
 * transport to send it serialized and compressed. toString reads frame.type directly, so it throws
 * a NullPointerException if built with a null frame.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.infra.TransferLogsAgent;

public class TransferLogChunkRequest extends InfraRequest {
    public static final long serialVersionUID = -4845793164718946735L;

    private final String agent;
    private final TransferLogsAgent.Frame frame;


    public TransferLogChunkRequest(String agent, TransferLogsAgent.Frame frame) {
        this.agent = agent;
        this.frame = frame;
    }

    public TransferLogsAgent.Frame getFrame() {
        return frame;
    }

    public String getAgentName() {
        return agent;
    }

    @Override
    public TransportType getTransportHint() {
        return TransportType.SERIALIZED_COMPRESSED;
    }

    @Override
    public String toString() {
        return "DataTransferLogRequest " + frame.type + " from " + agent;
    }
}
