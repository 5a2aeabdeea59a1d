/*
 * Pairs a receipt with an inventory direction and, when dispatched, turns itself into an
 * AdjustSupermarketInventoryTransaction built on an SM, unlike the other requests in this package,
 * which build on an HQ. The message passes itself to that transaction, so both fields are read
 * through the getters.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.AdjustSupermarketInventoryTransaction;

/**
 * Durable message telling a supermarket to move the products of its lines of a receipt into or out
 * of its stock; the supermarket reports the move to its HQ's mirror.
 */
@XmlRootElement
public class AdjustSupermarketInventoryMessage extends AbstractMessage {

    /**
     * Java serialization compares this value when reading an instance back, so changing it stops
     * instances written with the old value from loading.
     */
    private static final long serialVersionUID = 2811651848453406011L;

    @XmlElement
    private final Receipt receipt;

    @XmlElement
    private final HQ.SMInventoryDirection movement;

    @SuppressWarnings("unused")
    private AdjustSupermarketInventoryMessage() {
        // JAXB creates the object through this no-arg constructor and then sets both final fields
        // reflectively from their XML elements; an element absent from the XML leaves its field
        // null.
        this(null, null);
    }

    public AdjustSupermarketInventoryMessage(final Receipt receipt, final HQ.SMInventoryDirection movement) {
        this.receipt = receipt;
        this.movement = movement;
    }

    @Override
    public boolean isDurable() {
        // Always true, whatever the receipt or direction.
        return true;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public HQ.SMInventoryDirection getMovement() {
        return movement;
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new AdjustSupermarketInventoryTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        // Null fields print as "null" instead of throwing, so this is usable on a
        // half-unmarshalled message.
        return "Adjust Supermarket Inventory Message: " + movement + " receipt={" + receipt + "}";
    }
}
