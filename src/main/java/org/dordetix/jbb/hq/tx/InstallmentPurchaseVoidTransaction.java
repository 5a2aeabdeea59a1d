/*
 * Turns defaulted installment purchases into void messages. Up to the configured count are polled
 * from the queue that the payment round fills. Each is sent to this HQ's own name, so the voiding
 * itself runs later as a separate message transaction.
 */
package org.dordetix.jbb.hq.tx;

import java.util.Queue;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidMessage;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidRequest;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Sends a void for each installment purchase set aside because its customer could not pay, at most
 * the configured number at a time.
 */
public class InstallmentPurchaseVoidTransaction extends AbstractTransaction {
    private final HQ hq;

    public InstallmentPurchaseVoidTransaction(final HQ hq, final InstallmentPurchaseVoidRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
    }

    @Override
    public Response execute() {
        Queue<InstallmentPurchase> defaulted = hq.getStorage().getDefaultedInstallmentPurchases();
        // A count of zero or less sends nothing. The loop also stops at the first null poll, so an
        // emptied queue ends it early, and leftover purchases wait for the next run.
        for (int n = JbbProperties.getInstance().getNumberOfInstallmentVoidsToProcess(); n > 0; n--) {
            InstallmentPurchase purchase = defaulted.poll();
            if (purchase == null) {
                break;
            }
            ctx.sendMessage(hq.getName(), new InstallmentPurchaseVoidMessage(purchase));
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InstallmentPurchaseVoidTx";
    }
}
