/*
 * Takes a customer id and an amount from the request and asks storage to reserve that amount on
 * the customer's credit; a false result becomes a not-enough-credit response and true becomes OK.
 * Checking and reserving happen in one storage call, so this class holds no state between them.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.sm.tx.response.NotEnoughCreditResponse;

/**
 * Reserves the amount of a purchase on the credit of the customer, if the credit suffices.
 */
public class CheckAndReserveCreditTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long customerId;
    private final BigDecimal amount;

    public CheckAndReserveCreditTransaction(final HQ hq, final CheckAndReserveCreditRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.customerId = incoming.getCustomerId();
        this.amount = incoming.getAmount();
    }

    @Override
    public Response execute() {
        // The response type is the caller's only signal; neither the reserved amount nor the
        // remaining credit is returned.
        if (!hq.getStorage().reserveCredit(customerId, amount)) {
            return new NotEnoughCreditResponse();
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "CheckAndReserveCreditTx: customer=" + customerId + ", amount=" + amount;
    }
}
