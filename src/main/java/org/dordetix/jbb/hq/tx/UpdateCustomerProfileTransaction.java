/*
 * Stores a customer profile sent back by a supermarket. The constructor copies the id and the
 * profile out of the request, and execute passes both to storage's updateProfile before answering
 * Ok.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.tx.request.UpdateCustomerProfileRequest;

/**
 * Writes back the profile a supermarket changed.
 */
public class UpdateCustomerProfileTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;
    private final CustomerProfile profile;

    public UpdateCustomerProfileTransaction(final HQ hq, final UpdateCustomerProfileRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
        this.profile = incoming.getProfile();
    }

    @Override
    public Response execute() {
        // The profile is passed on as received, and the Ok answer does not depend on any result of
        // updateProfile; only an exception would change the outcome.
        hq.getStorage().updateProfile(customerId, profile);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "UpdateCustomerProfileTx: customer=" + customerId;
    }
}
