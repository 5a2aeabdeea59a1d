package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.tx.request.SupplierReceiptMessage;
import org.dordetix.jbb.sp.Invoice;

/**
 * Records a supplier delivery to a supermarket: the invoice is kept for payment and data mining,
 * and the goods enter the mirror of that supermarket.
 */
public class SupplierReceiptTransaction extends AbstractTransaction {
    private final HQ hq;
    private final Invoice invoice;

    public SupplierReceiptTransaction(final HQ hq, final SupplierReceiptMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.invoice = incoming.getInvoice();
    }

    @Override
    public Response execute() {
        Storage storage = hq.getStorage();
        // The invoice is kept first, so ProcessHQInvoicesTransaction can pay it.
        storage.addInvoice(invoice);
        // Each barcode adds its invoiced quantity to the mirror of the destination supermarket,
        // not of the sender.
        for (long barcode : invoice.getBarcodes()) {
            storage.adjustInventoryMirror(invoice.getDestinationSupermarket(), barcode, invoice.getQuantity(barcode));
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "SupplierReceiptTx: invoice=" + invoice;
    }
}
