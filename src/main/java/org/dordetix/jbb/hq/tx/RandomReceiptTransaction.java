package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.RandomReceiptRequest;
import org.dordetix.jbb.hq.tx.response.RandomReceiptResponse;

/**
 * Returns one of the receipts the HQ keeps, for a product return; the receipt is null while there
 * is none.
 */
public class RandomReceiptTransaction extends AbstractTransaction {
    private final HQ hq;

    public RandomReceiptTransaction(final HQ hq, final RandomReceiptRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
    }

    @Override
    public Response execute() {
        // The storage may have no receipt, so the response can carry null.
        return new RandomReceiptResponse(hq.getStorage().getRandomReceipt());
    }

    @Override
    public String toString() {
        return "RandomReceiptTx";
    }
}
