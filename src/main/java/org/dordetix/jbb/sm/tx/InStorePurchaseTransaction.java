/*
 * Supplies only the payment step of the shared purchase flow for in-store buys; every other step
 * comes from AbstractPurchaseTransaction.
 */
package org.dordetix.jbb.sm.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;

/**
 * A customer buys in the supermarket and pays in full.
 */
public class InStorePurchaseTransaction extends AbstractPurchaseTransaction {

    public InStorePurchaseTransaction(SM sm, InStorePurchaseRequest request, TransactionContext ctx) {
        super(sm, ctx);
    }

    @Override
    protected Response pay(long customerId, String customerHQ, BigDecimal total) {
        // The whole total is charged through the base class's full-payment path, with no fee
        // added.
        return payInFull(customerId, customerHQ, total);
    }

    @Override
    public String toString() {
        return "InStorePurchaseTx: sm=" + sm.getName();
    }
}
