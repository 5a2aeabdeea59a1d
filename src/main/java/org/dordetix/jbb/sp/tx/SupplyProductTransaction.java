package org.dordetix.jbb.sp.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.tx.request.ProductReplenishMessage;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.sp.SP;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;

/**
 * Delivers the asked quantity of a product to a supermarket: the supplier writes an invoice, keeps
 * it open until it is paid and sends the goods with it.
 */
public class SupplyProductTransaction extends AbstractTransaction {
    private final SP sp;
    private final String smName;
    private final long barcode;
    private final int quantity;

    public SupplyProductTransaction(SP sp, SupplyProductMessage incoming, TransactionContext ctx) {
        super(ctx);
        this.sp = sp;
        this.smName = incoming.getSmName();
        this.barcode = incoming.getBarcode();
        this.quantity = incoming.getQuantity();
    }

    @Override
    public Response execute() {
        // The order matters: the invoice gets its line first, is kept as open next and only then
        // goes out with the goods. A payment for it can then find it to close.
        Invoice invoice = sp.newInvoice(smName);
        // Each invoice written here holds a single product line.
        invoice.add(barcode, quantity);
        sp.addInvoice(invoice);
        ctx.sendMessage(smName, new ProductReplenishMessage(invoice));
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "SupplyProductTx: sm=" + smName + ", barcode=" + barcode + ", quantity=" + quantity;
    }
}
