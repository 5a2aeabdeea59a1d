/*
 * Answers a rating lookup. The constructor copies the asked rating out of the request, and execute
 * passes it to the HQ storage and wraps whatever product comes back in a response.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.CustomerRatingProductResolveRequest;
import org.dordetix.jbb.hq.tx.response.CustomerRatingProductResolveResponse;

/**
 * Finds a product customers rated with the asked score.
 */
public class CustomerRatingProductResolveTransaction extends AbstractTransaction {
    private final HQ hq;
    private final int rating;

    public CustomerRatingProductResolveTransaction(final HQ hq, final CustomerRatingProductResolveRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.rating = incoming.getRating();
    }

    @Override
    public Response execute() {
        // The storage result goes into the response as it is. Unlike the customer lookups, no null
        // check here turns a miss into an ErrorResponse.
        return new CustomerRatingProductResolveResponse(hq.getStorage().getProductWithScore(rating));
    }

    @Override
    public String toString() {
        return "CustomerRatingProductResolveTx: rating=" + rating;
    }
}
