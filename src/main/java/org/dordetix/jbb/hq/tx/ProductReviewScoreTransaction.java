/*
 * Answers a review-score query for one product. The barcode is copied from the request at
 * construction, and execute asks the HQ for that barcode's customer review score and wraps the
 * result in a ProductReviewScoreResponse.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.GetProductReviewScoreRequest;
import org.dordetix.jbb.hq.tx.response.ProductReviewScoreResponse;

public class ProductReviewScoreTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long barcode;


    public ProductReviewScoreTransaction(final HQ hq, final GetProductReviewScoreRequest req, final TransactionContext ctx){
        super(ctx);
        this.hq = hq;
        // Only the barcode is kept, so the request object is not referenced after construction.
        this.barcode = req.getBarcode();
    }

    @Override
    public Response execute() {
        return new ProductReviewScoreResponse(hq.getCustomerReviewScore(barcode));
    }

    @Override
    public String toString() {
        return "ProductReviewScoreTx: barcode={" + barcode + "}";
    }
}
