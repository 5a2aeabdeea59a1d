/*
 * A supplier-side transaction built from a PaymentRequest. The constructor keeps only the invoice
 * key, and execute hands that key to the SP to drop the open invoice and then answers with an
 * OkResponse.
 */
package org.dordetix.jbb.sp.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.tx.request.PaymentRequest;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.sp.SP;

/**
 * Closes a paid invoice at the supplier.
 */
public class PaymentTransaction extends AbstractTransaction {
    private final SP sp;
    private final Invoice.Key key;

    public PaymentTransaction(SP sp, PaymentRequest incoming, TransactionContext ctx) {
        super(ctx);
        this.sp = sp;
        this.key = incoming.getKey();
    }

    @Override
    public Response execute() {
        // The OK answer follows whenever churnInvoice returns; execute does not look at whether an
        // invoice with this key was open.
        sp.churnInvoice(key);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "PaymentTx: invoice=" + key;
    }
}
