/*
 * Returns money to a customer. The constructor copies the customer id and the amount from the
 * message, and execute hands both to the storage's refundCredit before answering Ok.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.CustomerRefundMessage;

/**
 * Gives an amount back to the credit of a customer.
 */
public class CustomerRefundTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;
    private final BigDecimal amount;

    public CustomerRefundTransaction(final HQ hq, final CustomerRefundMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
        this.amount = incoming.getAmount();
    }

    @Override
    public Response execute() {
        // No outcome of refundCredit is examined, so the sender gets an OkResponse unless the call
        // throws.
        hq.getStorage().refundCredit(customerId, amount);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "CustomerRefundTx: customer=" + customerId + ", amount=" + amount;
    }
}
