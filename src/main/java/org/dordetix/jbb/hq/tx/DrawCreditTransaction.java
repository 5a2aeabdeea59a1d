/*
 * Charges a purchase to a customer's credit at the HQ. The constructor copies the customer id and
 * the amount from the request, and execute asks storage to draw it, turning the boolean answer
 * into one of two responses.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.sm.tx.response.NotEnoughCreditResponse;

/**
 * Draws the amount of a purchase from the credit of the customer, the reserved part first.
 */
public class DrawCreditTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;
    private final BigDecimal amount;

    public DrawCreditTransaction(final HQ hq, final DrawCreditRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
        this.amount = incoming.getAmount();
    }

    @Override
    public Response execute() {
        // A false result from drawCredit yields NotEnoughCreditResponse and a true one yields Ok.
        // Nothing else is checked here, so what counts as enough credit is decided inside storage.
        if (!hq.getStorage().drawCredit(customerId, amount)) {
            return new NotEnoughCreditResponse();
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "DrawCreditTx: customer=" + customerId + ", amount=" + amount;
    }
}
