/*
 * Finds the HQ name stored for a customer id and answers with it, or with an error when storage
 * has none.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.ResolveCustomerRequest;
import org.dordetix.jbb.hq.tx.response.CustomerResolveResponse;

/**
 * Tells which HQ a customer belongs to.
 */
public class ResolveCustomerTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;

    public ResolveCustomerTransaction(final HQ hq, final ResolveCustomerRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
    }

    @Override
    public Response execute() {
        String customerHQ = hq.getStorage().getCustomerHQ(customerId);
        // A null from getCustomerHQ means the id is unknown here. The answer is then an
        // ErrorResponse such as "Unknown customer #7", never a response holding a null name.
        if (customerHQ == null) {
            return new ErrorResponse("Unknown customer #" + customerId);
        }
        return new CustomerResolveResponse(customerHQ);
    }

    @Override
    public String toString() {
        return "ResolveCustomerTx: customer=" + customerId;
    }
}
