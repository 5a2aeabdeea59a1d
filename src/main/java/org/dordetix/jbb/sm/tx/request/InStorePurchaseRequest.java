/*
 * Maps an in-store purchase request onto InStorePurchaseTransaction, passing only the saturate
 * flag down to its base class.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.InStorePurchaseTransaction;

/**
 * A customer buys products in the supermarket and pays in full.
 */
@XmlRootElement
public class InStorePurchaseRequest extends AbstractPurchaseRequest {
    private static final long serialVersionUID = 3482001574419452937L;

    /**
     * The no-argument constructor lets XML binding create the object before filling its fields.
     */
    @SuppressWarnings("unused")
    private InStorePurchaseRequest() {
        // deserialization
    }

    /**
     * isSaturate is passed to the base class unchanged.
     */
    public InStorePurchaseRequest(boolean isSaturate) {
        super(isSaturate);
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new InStorePurchaseTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "In-Store Purchase, " + super.toString();
    }
}
