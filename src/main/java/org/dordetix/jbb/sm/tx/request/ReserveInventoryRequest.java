/*
 * A request that becomes work through getTransaction, which builds a new
 * ReserveInventoryTransaction for the given SM with this request and the context. The barcode and
 * quantity go to the InventoryRequest constructor, and toString puts "Reserve" in front of the
 * parent's text.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.ReserveInventoryTransaction;

/**
 * Another supermarket asks this one to reserve a quantity of a product for an online order.
 */
@XmlRootElement
public class ReserveInventoryRequest extends InventoryRequest {
    private static final long serialVersionUID = -3526178468924019433L;

    /**
     * The private no-argument form the XML binding needs starts from barcode 0 and quantity 0.
     */
    @SuppressWarnings("unused")
    private ReserveInventoryRequest() {
        this(0L, 0);
    }

    public ReserveInventoryRequest(long barCode, int quantity) {
        super(barCode, quantity);
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        // Each call builds a fresh transaction, so two calls never share transaction state.
        return new ReserveInventoryTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Reserve " + super.toString();
    }
}
