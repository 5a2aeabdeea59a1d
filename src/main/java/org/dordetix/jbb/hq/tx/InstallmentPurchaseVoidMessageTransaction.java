package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.AdjustSupermarketInventoryMessage;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidMessage;
import org.dordetix.jbb.sm.InstallmentPurchase;

/**
 * Voids an installment purchase: the customer gets back what he paid of it and no longer owes
 * the rest, and the goods of its receipt, while the HQ still keeps it, go back to the stock of the
 * supermarket that sold them.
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
        Storage storage = hq.getStorage();
        // What was paid comes back to the customer's credit. The unpaid rest is released, so it is
        // no longer held against the customer.
        storage.refundCredit(purchase.getCustomerId(), purchase.getPaidAmount());
        storage.releaseCredit(purchase.getCustomerId(),
                purchase.getTotalAmount().subtract(purchase.getPaidAmount()));
        // The receipt is matched by customer and total only, and the latest match wins. compareTo
        // ignores scale, so 10.0 equals 10.00.
        Receipt receipt = storage.getLatestReceipt(r -> r.getCustomerId() == purchase.getCustomerId()
                && r.getTotalAmount().compareTo(purchase.getTotalAmount()) == 0);
        // With no matching receipt, only the credit is settled and no stock goes back.
        if (receipt != null) {
            ctx.sendMessage(receipt.getSmName(),
                    new AdjustSupermarketInventoryMessage(receipt, HQ.SMInventoryDirection.IN));
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InstallmentPurchaseVoidMessageTx: purchase=" + purchase;
    }
}
