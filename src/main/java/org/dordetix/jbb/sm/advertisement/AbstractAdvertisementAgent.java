/*
 * Holds issued advertisements in a concurrent first-in, first-out queue. reserveSlot only compares
 * the queue size with the limit and adds nothing, so an entry counts only once
 * addIssuedAdvertisement runs. pollIssuedAdvertisement takes the oldest entry, or null when the
 * queue is empty.
 */
package org.dordetix.jbb.sm.advertisement;

import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Queue of issued advertisements, holding at most the configured number; subclasses decide what
 * a new advertisement promotes.
 */
public abstract class AbstractAdvertisementAgent implements AdvertisementAgent, Serializable {
    private static final long serialVersionUID = -6160254563926497404L;

    /**
     * Read once at construction; as a non-transient field it is saved and restored with the agent.
     */
    private final int queueSize = JbbProperties.getInstance().getAdvertisementQueueSize();
    private final Queue<IssuedAdvertisement> issued = new ConcurrentLinkedQueue<>();

    @Override
    public void addIssuedAdvertisement(TransactionContext txContext, IssuedAdvertisement adBatch) {
        issued.add(adBatch);
    }

    @Override
    public IssuedAdvertisement pollIssuedAdvertisement(TransactionContext txCtx) {
        return issued.poll();
    }

    @Override
    public boolean reserveSlot(TransactionContext txCtx) {
        return issued.size() < queueSize;
    }
}
