/*
 * Records an installment purchase at headquarters. The constructor takes the purchase out of the
 * incoming message, and execute passes it to the HQ and answers with an OK response once add
 * returns.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseReceiptMessage;
import org.dordetix.jbb.sm.InstallmentPurchase;

public class InstallmentPurchaseReceiptTransaction extends AbstractTransaction {
    private final HQ hq;
    private final InstallmentPurchase purchase;

    public InstallmentPurchaseReceiptTransaction(final HQ hq, final InstallmentPurchaseReceiptMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        // Only the purchase is kept from the message; the message object itself is not held by the
        // transaction.
        this.purchase = incoming.getInstallmentPurchase();
    }

    @Override
    public Response execute(){
        hq.add(purchase);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InstallmentPurchaseReceiptTx: purchase = {" + purchase + "}";
    }
}
