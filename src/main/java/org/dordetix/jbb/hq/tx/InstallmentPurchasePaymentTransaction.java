/*
 * Runs one payment round over the HQ's queue of installment purchases. Each purchase is polled and
 * charged one installment plus its fee through drawCredit. It is then moved to the defaulted
 * queue, put back with a larger paid amount, or dropped once paid off.
 * InstallmentPurchaseVoidTransaction later drains the defaulted queue.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;
import java.util.Queue;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchasePaymentRequest;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Charges the next installment, plus its fee, of every installment purchase not paid off. A
 * purchase whose customer cannot pay is set aside to be voided.
 */
public class InstallmentPurchasePaymentTransaction extends AbstractTransaction {
    private final HQ hq;

    public InstallmentPurchasePaymentTransaction(final HQ hq, final InstallmentPurchasePaymentRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
    }

    @Override
    public Response execute() {
        Storage storage = hq.getStorage();
        Queue<InstallmentPurchase> purchases = storage.getInstallmentPurchases();
        // The configured whole percent gets scale 2, so 25 becomes 0.25.
        BigDecimal percent = BigDecimal.valueOf(JbbProperties.getInstance().getInstallmentPaymentPercent(), 2);
        // The loop is bounded by the queue's size at the start, so purchases put back in this
        // round are not charged again in it. The null check ends the loop early if the queue
        // shrinks meanwhile.
        for (int n = purchases.size(); n > 0; n--) {
            InstallmentPurchase purchase = purchases.poll();
            if (purchase == null) {
                break;
            }
            BigDecimal due = purchase.getTotalAmount().subtract(purchase.getPaidAmount());
            // For example, a total of 100 at 0.25 gives 25, but with 90 already paid only 10 is
            // due, so 10 is charged. Then 10 < 10 fails below, and the purchase is not put back.
            BigDecimal installment = purchase.getTotalAmount().multiply(percent).min(due);
            if (!storage.drawCredit(purchase.getCustomerId(), installment.add(purchase.getFee()))) {
                storage.getDefaultedInstallmentPurchases().add(purchase);
            } else if (installment.compareTo(due) < 0) {
                purchases.add(new InstallmentPurchase(purchase.getTotalAmount(),
                        purchase.getPaidAmount().add(installment), purchase.getFee(), purchase.getCustomerId()));
            }
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InstallmentPurchasePaymentTx";
    }
}
