/*
 * Pays the HQ's pending supplier invoices. Each unpaid invoice is polled from storage, and a
 * PaymentRequest carrying its key is sent to the supplier the invoice names.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.ProcessHQInvoicesRequest;
import org.dordetix.jbb.sm.tx.request.PaymentRequest;
import org.dordetix.jbb.sp.Invoice;

/**
 * Pays the supplier invoices delivered so far.
 */
public class ProcessHQInvoicesTransaction extends AbstractTransaction {
    private final HQ hq;

    public ProcessHQInvoicesTransaction(final HQ hq, final ProcessHQInvoicesRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
    }

    @Override
    public Response execute() {
        Invoice invoice;
        // The loop runs until storage has none left, so one run drains the whole queue. Invoices
        // added before the final null poll are also picked up, and no count caps the loop.
        while ((invoice = hq.getStorage().pollUnpaidInvoice()) != null) {
            ctx.sendRequest(invoice.getSupplier(), new PaymentRequest(invoice.getKey()));
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "ProcessHQInvoicesTx";
    }
}
