/*
 * Wraps one order and builds a StoreOrderTransaction on the HQ from itself. The message always
 * reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.StoreOrderTransaction;
import org.dordetix.jbb.sm.entity.Order;

/**
 * Durable message that queues an online order at the HQ until it is processed.
 */
@XmlRootElement
public class StoreOrderMessage extends AbstractMessage {
    /**
     * Java serialization compares this value on read, so keep it fixed.
     */
    private static final long serialVersionUID = -703925303647175295L;

    @XmlElement
    private final Order order;

    /**
     * This constructor provided for JAXB
     */
    private StoreOrderMessage() {
        // JAXB fills the order from its element after this constructor; a missing element leaves
        // it null.
        this(null);
    }

    public StoreOrderMessage(final Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public boolean isDurable() {
        // Always true, regardless of the order held.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction reads the order through getOrder on this message.
        return new StoreOrderTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Store order " + order;
    }
}
