package org.dordetix.jbb.core.comm;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.tx.response.ErrorResponse;

/**
 * A named client that keeps the uplink its interconnect gives it. By default it answers every
 * request with an ErrorResponse and ignores messages.
 */
public abstract class AbstractConnectionClient implements ConnectionClient {

    private final String name;
    /**
     * Volatile so an uplink set on one thread is seen by threads that later call getLink.
     */
    private volatile Uplink link;

    protected AbstractConnectionClient(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier) {
        // One ErrorResponse per request, in the same order, so callers can still pair responses
        // with requests by index.
        List<Response> responses = new ArrayList<>();
        for (Request request : requests) {
            responses.add(new ErrorResponse(name + " does not handle requests: " + request));
        }
        return responses;
    }

    @Override
    public void handleMessage(String fromLink, List<Message> incomings, int currentTier, int targetTier) {
    }

    @Override
    public void setUplink(Uplink link) {
        this.link = link;
    }

    @Override
    public Uplink getLink() {
        return link;
    }
}
