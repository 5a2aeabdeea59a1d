/*
 * Supplies the payment step of the shared purchase flow in two parts: credit is reserved at the
 * customer's HQ, then an installment receipt is sent to that HQ.
 */
package org.dordetix.jbb.sm.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseReceiptMessage;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.InstallmentPurchaseRequest;
import org.dordetix.jbb.util.JbbProperties;

/**
 * A customer buys in the supermarket and pays in installments: the total plus the installment fee
 * is reserved on his credit, and his HQ draws the installments later.
 */
public class InstallmentPurchaseTransaction extends AbstractPurchaseTransaction {

    public InstallmentPurchaseTransaction(SM sm, InstallmentPurchaseRequest request, TransactionContext ctx) {
        super(sm, ctx);
    }

    @Override
    protected Response pay(long customerId, String customerHQ, BigDecimal total) {
        // The fee is configured in cents and scaled by two decimals, so 250 becomes 2.50.
        BigDecimal fee = BigDecimal.valueOf(JbbProperties.getInstance().getInstallmentFeeInCents(), 2);
        // The reserved credit covers total plus fee, for example 10.00 + 2.50 = 12.50.
        Response response = ctx.sendRequest(customerHQ, new CheckAndReserveCreditRequest(customerId, total.add(fee)));
        // Any reply other than OkResponse, such as a refusal, is returned as it is, and no receipt
        // is sent.
        if (!(response instanceof OkResponse)) {
            return response;
        }
        ctx.sendMessage(customerHQ, new InstallmentPurchaseReceiptMessage(
                new InstallmentPurchase(total, BigDecimal.ZERO, fee, customerId)));
        // Null is returned only after the receipt message has gone out.
        return null;
    }

    @Override
    public String toString() {
        return "InstallmentPurchaseTx: sm=" + sm.getName();
    }
}
