package org.dordetix.jbb.core.executor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;

/**
 * Forwards every batch it receives, whole, to the next of its targets in turn. Forwarded work keeps
 * the tier it was sent on, so the router adds no tier of its own.
 */
public class BalancedRoundRobinBatchRouter extends AbstractConnectionClient implements BatchRouter {

    private final String[] targets;
    private final AtomicInteger next = new AtomicInteger();

    public BalancedRoundRobinBatchRouter(String name, String[] targets) {
        super(name);
        // Copied so later changes to the caller's array do not affect routing.
        this.targets = targets.clone();
    }

    private String nextTarget() {
        // floorMod keeps the index non-negative after the counter wraps. For example, at
        // Integer.MIN_VALUE with 3 targets it gives 1, where % would give -2. An empty array
        // throws ArithmeticException.
        return targets[Math.floorMod(next.getAndIncrement(), targets.length)];
    }

    @Override
    public List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier) {
        // The whole batch goes to one target, keeping currentTier.
        return getLink().sendRequest(nextTarget(), currentTier, requests);
    }

    @Override
    public void handleMessage(String fromLink, List<Message> messages, int currentTier, int targetTier) {
        getLink().sendMessage(nextTarget(), currentTier, messages);
    }

    /**
     * The router holds no threads, so there is nothing to stop.
     */
    @Override
    public void shutdown() {
    }
}
