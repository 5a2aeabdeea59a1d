package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.PurchaseReceiptMessage;

/**
 * Records the receipt of a purchase, counts it, and takes the sold goods out of the mirrors of the
 * supermarkets they came from.
 */
public class PurchaseReceiptTransaction extends AbstractTransaction {
    private final HQ hq;
    private final Receipt receipt;

    public PurchaseReceiptTransaction(final HQ hq, final PurchaseReceiptMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.receipt = incoming.getReceipt();
    }

    @Override
    public Response execute() {
        // The receipt is kept for data mining and product returns. Then the sold goods leave the
        // mirrors of the supermarkets they came from.
        hq.getStorage().addReceipt(receipt);
        hq.getStorage().adjustInventoryMirror(receipt, HQ.SMInventoryDirection.OUT);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "PurchaseReceiptTx: receipt=" + receipt;
    }
}
