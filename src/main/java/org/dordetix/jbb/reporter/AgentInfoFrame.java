/*
 * Log frame naming an agent and the locations it connected from; cleaning for submission keeps it
 * unchanged.
 */
package org.dordetix.jbb.reporter;

import java.util.ArrayList;
import java.util.Collection;

import org.dordetix.jbb.core.comm.LocationInfo;

/**
 * Where an agent connected from, recorded once after the handshake.
 */
public class AgentInfoFrame implements Frame {

    private static final long serialVersionUID = -6497935125826410880L;

    private final String agent;
    private final ArrayList<LocationInfo> locations;

    public AgentInfoFrame(String agent, Collection<LocationInfo> locations) {
        this.agent = agent;
        // Copying into an ArrayList detaches the frame from the caller's collection and gives it a
        // concrete serializable list; a null collection throws NullPointerException.
        this.locations = new ArrayList<>(locations);
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Returning this keeps the frame as it is, whereas LogRecordFrame returns null.
        return this;
    }

    @Override
    public String toString() {
        return "Agent " + agent + " at " + locations;
    }
}
