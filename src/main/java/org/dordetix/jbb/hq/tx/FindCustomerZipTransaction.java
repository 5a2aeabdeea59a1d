/*
 * Looks up a customer's zip code for the sender. The id from the request goes to storage, and the
 * customer found decides between a zip response and an error.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Customer;
import org.dordetix.jbb.hq.tx.request.FindCustomerZipRequest;
import org.dordetix.jbb.hq.tx.response.FindCustomerZipResponse;

/**
 * Returns the zip code of a customer, where an online order is shipped to.
 */
public class FindCustomerZipTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;

    public FindCustomerZipTransaction(final HQ hq, final FindCustomerZipRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
    }

    @Override
    public Response execute() {
        Customer customer = hq.getStorage().getCustomer(customerId);
        // An id that storage does not know yields an ErrorResponse naming it, e.g. "Unknown
        // customer #42", rather than a zip response holding null.
        if (customer == null) {
            return new ErrorResponse("Unknown customer #" + customerId);
        }
        // Only the zip code is returned, not the customer record.
        return new FindCustomerZipResponse(customer.getZip());
    }

    @Override
    public String toString() {
        return "FindCustomerZipTx: customer=" + customerId;
    }
}
