/*
 * Looks up the most recent receipt whose customer matches the order's customer and adds a random
 * score to storage's reviews for each barcode on it. It answers OK in every case, including when
 * the customer has no receipt.
 */
package org.dordetix.jbb.hq.tx;

import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.CustomerProductReviewMessage;
import org.dordetix.jbb.sm.entity.Order;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The customer of a fulfilled order rates each product of his latest receipt.
 */
public class CustomerProductReviewTransaction extends AbstractTransaction {
    private final HQ hq;
    private final Order order;

    public CustomerProductReviewTransaction(final HQ hq, final CustomerProductReviewMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.order = incoming.getOrder();
    }

    @Override
    public Response execute() {
        Storage storage = hq.getStorage();
        // Matches on customer id alone, so the receipt reviewed is that customer's latest, not
        // necessarily the one for this order.
        Receipt receipt = storage.getLatestReceipt(r -> r.getCustomerId() == order.getCustomerId());
        if (receipt != null) {
            int maxScore = JbbProperties.getInstance().getMaxCustomerScoreBuckets();
            // allBarcodes is a set, so each barcode gets one review however many units were
            // bought.
            for (long barcode : receipt.getAllBarcodes()) {
                // nextInt(maxScore) yields 0 to maxScore-1, so scores run from 1 to maxScore; with
                // 5 buckets, from 1 to 5. A maxScore of zero or less throws
                // IllegalArgumentException.
                storage.addReview(barcode, 1 + ThreadLocalRandom.current().nextInt(maxScore));
            }
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "CustomerProductReviewTx: order=" + order;
    }
}
