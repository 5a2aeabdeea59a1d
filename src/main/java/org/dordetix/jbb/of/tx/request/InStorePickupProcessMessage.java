/*
 * Message carrying one in-store pickup order, serialized by JAXB through its field. Given the
 * fulfillment and transaction context, it turns itself into an InStorePickupProcessTransaction.
 * Equality and hash code depend only on the order, so two messages with equal orders, or with both
 * orders null, are equal.
 */
package org.dordetix.jbb.of.tx.request;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.of.tx.InStorePickupProcessTransaction;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class InStorePickupProcessMessage extends AbstractMessage {

    private static final long serialVersionUID = -7489292891848080702L;

    @XmlElement
    private final InStorePickupOrder order;

    /**
     * Private no-argument constructor for JAXB, which creates the object this way before filling
     * in the order field; until then the order is null.
     */
    private InStorePickupProcessMessage() {
        this(null);
    }

    public InStorePickupProcessMessage(InStorePickupOrder order) {
        this.order = order;
    }

    public InStorePickupOrder getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InStorePickupProcessMessage inStorePickupProcessMessage = (InStorePickupProcessMessage) o;

        // Null-aware comparison: a null order equals only another null order, and otherwise the
        // order's own equals decides.
        if (order != null ? !order.equals(inStorePickupProcessMessage.order) : inStorePickupProcessMessage.order != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(order);
    }

    @Override
    public Transaction getTransaction(OrderFulfillment of, TransactionContext ctx) {
        // Each call builds a new transaction, which copies this message's order out at
        // construction.
        return new InStorePickupProcessTransaction(of, this, ctx);
    }

    @Override
    public String toString() {
        return "InStore pickup, order = " + order;
    }
}
