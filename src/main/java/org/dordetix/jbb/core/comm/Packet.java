package org.dordetix.jbb.core.comm;

import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * The unit that travels between interconnects: the names of the sending and receiving clients, the
 * transport that made the data, the data itself, whether the receiver answers it, and the tier of
 * the sender.
 */
public class Packet {

    private final String from;
    private final String to;
    private final TransportType transportType;
    private final Data data;
    /**
     * Decides how the server answers: with the callback's reply, or with an acknowledgement
     * written before the callback runs.
     */
    private final boolean shouldBeAnswered;
    private final int tier;

    /**
     * Values are stored as given, without null checks.
     */
    public Packet(String from, String to, TransportType transportType, Data data, boolean shouldBeAnswered, int tier) {
        this.from = from;
        this.to = to;
        this.transportType = transportType;
        this.data = data;
        this.shouldBeAnswered = shouldBeAnswered;
        this.tier = tier;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public Data getData() {
        return data;
    }

    public boolean shouldBeAnswered() {
        return shouldBeAnswered;
    }

    public int getTier() {
        return tier;
    }

    @Override
    public String toString() {
        // For example a packet from a to b on tier 1 prints "a->b (T, tier 1, answered)", where T
        // is the transport type.
        return from + "->" + to + " (" + transportType + ", tier " + tier + (shouldBeAnswered ? ", answered)" : ", one way)");
    }
}
