package org.dordetix.jbb.core.comm;

import java.util.Collection;
import java.util.List;

import org.dordetix.jbb.core.Measurable;

/**
 * A client's handle to its interconnect: sends on behalf of the client's name, registers sibling
 * clients on the same interconnect and measures the traffic it sends.
 * <p>
 * The tier given to the send methods is the tier of the sender; the target executes the work on the
 * tier above it.
 */
public interface Uplink extends Measurable {

    /**
     * Sends a request and waits for its response.
     *
     * @return the response, or null if the target answered nothing
     */
    Response sendRequest(String targetName, int tier, Request request);

    /**
     * Sends a batch of requests and waits for the responses; requests that need no response may have
     * none.
     */
    List<Response> sendRequest(String targetName, int tier, List<Request> requests);

    /**
     * Sends a message without waiting for it to be handled.
     */
    void sendMessage(String targetName, int tier, Message message);

    /**
     * Sends the messages as one batch without waiting for them to be handled.
     */
    void sendMessage(String targetName, int tier, List<Message> messages);

    /**
     * Sends the messages held in the message buffer of this link.
     *
     * @param tier tier of the calling thread
     */
    void flushMessages(int tier);

    /**
     * Fixes target, tier and request into a batch that can then be sent repeatedly without giving
     * them again.
     */
    PreparedBatch prepareRequest(String target, int tier, Request request);

    PreparedBatch prepareRequests(String target, int tier, List<Request> requests);

    PreparedBatch prepareMessage(String target, int tier, Message message);

    PreparedBatch prepareMessages(String target, int tier, List<Message> messages);

    /**
     * The tier inside the batch is the sender's tier, as for the other send methods.
     */
    Response sendPreparedRequest(PreparedBatch batch);

    List<Response> sendPreparedRequests(PreparedBatch batch);

    void sendPreparedMessage(PreparedBatch batch);

    void sendPreparedMessages(PreparedBatch batch);

    /**
     * Links another client to the same interconnect; its uplink is set when this returns.
     */
    void register(ConnectionClient client);

    /**
     * Links another client whose buffered messages the drainer flushes.
     */
    void register(ConnectionClient client, MessageDrainer drainer);

    /**
     * Unlinks a client registered through this link; its uplink no longer reaches the
     * interconnect.
     */
    void deregister(ConnectionClient client);

    /**
     * Unlinks the owner of this link.
     */
    void disable();

    /**
     * Returns the network locations under which the name is known.
     */
    Collection<LocationInfo> getLocationInfo(String name);
}
