/*
 * Maps the discount-remove request onto DiscountRemoveTransaction for whichever supermarket
 * receives it.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.DiscountRemoveTransaction;

/**
 * Ends the oldest discount batch of the supermarket, if any.
 */
@XmlRootElement
public class DiscountRemoveRequest extends AbstractServiceTxInjectorRequest {
    private static final long serialVersionUID = -5406917049519604121L;

    /**
     * Each call builds a fresh transaction bound to the given SM and context; this class adds no
     * fields of its own.
     */
    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new DiscountRemoveTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Discount Remove";
    }
}
