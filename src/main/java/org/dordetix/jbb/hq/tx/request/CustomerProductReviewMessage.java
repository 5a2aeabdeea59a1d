/*
 * Wraps one order and, when dispatched, builds a CustomerProductReviewTransaction on the HQ that
 * reads the order back through getOrder. The message is always reported as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.CustomerProductReviewTransaction;
import org.dordetix.jbb.sm.entity.Order;

/**
 * Durable message that makes the customer of a fulfilled order rate what he bought.
 */
@XmlRootElement
public class CustomerProductReviewMessage extends AbstractMessage {
    /**
     * Fixed for Java serialization; a new value makes older serialized instances unreadable.
     */
    private static final long serialVersionUID = -2964342300423405351L;

    @XmlElement
    private final Order order;

    /**
     * This constructor provided for JAXB
     */
    private CustomerProductReviewMessage() {
        // JAXB fills the order from its XML element after this constructor runs; without that
        // element the order stays null.
        this(null);
    }

    public CustomerProductReviewMessage(final Order order) {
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
        return new CustomerProductReviewTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        // The order is printed through its own toString; a null order prints as "null".
        return "Customer product review for " + order;
    }
}
