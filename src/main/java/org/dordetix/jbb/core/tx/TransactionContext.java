package org.dordetix.jbb.core.tx;

import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.comm.Uplink;
import org.dordetix.jbb.util.JbbProperties;

/**
 * What a running transaction needs to reach other entities: the link of its executor and the
 * tier it runs on. The interconnect delivers on the tier above the sending one, so a request sent
 * from here never waits for a pool that is busy with its own caller.
 */
public class TransactionContext {

    private final Uplink link;
    private final int tier;

    public TransactionContext(Uplink link, int tier) {
        this.link = link;
        this.tier = tier;
    }

    /**
     * Sends a request from the current tier and waits for its response.
     */
    public Response sendRequest(String to, Request request) {
        // Passes the sender's tier; the interconnect delivers on the tier above.
        return link.sendRequest(to, tier, request);
    }

    /**
     * Sends a message, delivered on the message tier of the properties.
     */
    public void sendMessage(String to, Message message) {
        // Minus 1 because delivery is one tier above the given one: a message tier of 3 passes 2
        // and lands on tier 3.
        link.sendMessage(to, JbbProperties.getInstance().getMessageTier() - 1, message);
    }

    public int getTier() {
        return tier;
    }
}
