package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidMessage;
import org.dordetix.jbb.sm.InstallmentPurchase;

/**
 * Voids an installment purchase: what the customer paid of it goes back to his credit.
 */
public class InstallmentPurchaseVoidMessageTransaction extends AbstractTransaction {
    private final HQ hq;
    private final InstallmentPurchase purchase;

    public InstallmentPurchaseVoidMessageTransaction(final HQ hq, final InstallmentPurchaseVoidMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.purchase = incoming.getInstallmentPurchase();
    }

    @Override
    public Response execute() {
        hq.getStorage().refundCredit(purchase.getCustomerId(), purchase.getPaidAmount());
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InstallmentPurchaseVoidMessageTx: purchase=" + purchase;
    }
}
