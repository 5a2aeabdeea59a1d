/*
 * Message carrying one shipping order, serialized by JAXB through its field. Given the fulfillment
 * and transaction context, it becomes a ShippingOrderProcessTransaction. Equality and hash code
 * depend only on the order, so two messages with equal orders, or with both orders null, are
 * equal.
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
import org.dordetix.jbb.of.tx.ShippingOrderProcessTransaction;
import org.dordetix.jbb.sm.entity.ShippingOrder;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ShippingOrderProcessMessage extends AbstractMessage {

    private static final long serialVersionUID = -1620538591596470713L;

    @XmlElement
    private final ShippingOrder order;

    /**
     * Private no-argument constructor for JAXB, which creates the object before populating the
     * order field; the order starts as null.
     */
    private ShippingOrderProcessMessage() {
        this(null);
    }

    public ShippingOrderProcessMessage(ShippingOrder order) {
        this.order = order;
    }

    public ShippingOrder getOrder() {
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

        ShippingOrderProcessMessage shippingOrderProcessMessage = (ShippingOrderProcessMessage) o;

        // Null-aware comparison: a null order matches only another null order, and otherwise the
        // order's equals decides.
        if (order != null ? !order.equals(shippingOrderProcessMessage.order) : shippingOrderProcessMessage.order != null) {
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
        // Each call yields a new transaction that takes this message's order when it is
        // constructed.
        return new ShippingOrderProcessTransaction(of, this, ctx);
    }

    @Override
    public String toString() {
        return "Shipping order = " + order;
    }
}
