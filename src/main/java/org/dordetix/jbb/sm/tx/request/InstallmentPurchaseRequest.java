/*
 * Maps an installment purchase request onto InstallmentPurchaseTransaction; its only constructor
 * argument is the saturate flag.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.InstallmentPurchaseTransaction;

/**
 * A customer buys products in the supermarket and pays in installments.
 */
@XmlRootElement
public class InstallmentPurchaseRequest extends AbstractPurchaseRequest {
    private static final long serialVersionUID = -1125064399651337307L;

    /**
     * XML binding needs this no-argument constructor to create an instance before filling it.
     */
    @SuppressWarnings("unused")
    private InstallmentPurchaseRequest() {
        // deserialization
    }

    public InstallmentPurchaseRequest(boolean isSaturate) {
        super(isSaturate);
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        // Each call creates a new transaction for the given SM and context.
        return new InstallmentPurchaseTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Installment Purchase, " + super.toString();
    }
}
