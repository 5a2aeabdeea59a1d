/*
 * Reads a customer's profile for the sender. The constructor keeps the id from the request, and
 * execute wraps what storage's getProfile returns.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.GetCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.response.CustomerProfileResponse;

/**
 * Returns the profile the HQ keeps for a customer.
 */
public class GetCustomerProfileTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;

    public GetCustomerProfileTransaction(final HQ hq, final GetCustomerProfileRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
    }

    @Override
    public Response execute() {
        // There is no null check here: whatever storage returns for the id, null included, goes
        // into the response as it is.
        return new CustomerProfileResponse(hq.getStorage().getProfile(customerId));
    }

    @Override
    public String toString() {
        return "GetCustomerProfileTx: customer=" + customerId;
    }
}
