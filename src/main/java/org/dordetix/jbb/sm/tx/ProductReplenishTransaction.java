/*
 * Runs a replenish message. For each invoiced barcode, the quantity is moved into the inventory
 * and taken off that barcode's in-flight replenish count. The invoice then goes to the owning HQ,
 * and the completed-replenish counter is incremented.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.SupplierReceiptMessage;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.ProductReplenishMessage;
import org.dordetix.jbb.sp.Invoice;

/**
 * Takes a supplier's delivery into stock and hands the invoice to the owning HQ, which mirrors the
 * stock and pays the supplier.
 */
public class ProductReplenishTransaction extends AbstractTransaction {
    private final SM sm;
    private final Invoice invoice;

    public ProductReplenishTransaction(SM sm, ProductReplenishMessage message, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.invoice = message.getInvoice();
    }

    @Override
    public Response execute() {
        Inventory inventory = sm.getStorage().getInventory();
        for (long barcode : invoice.getBarcodes()) {
            int quantity = invoice.getQuantity(barcode);
            inventory.moveIn(barcode, quantity);
            // The negative delta takes the delivered amount off the in-flight count, so 40
            // delivered lowers it by 40.
            inventory.updateReplenishInFlightQuantity(barcode, -quantity);
        }
        // The HQ gets the invoice once per delivery, and only after every line is in stock.
        ctx.sendMessage(sm.getOwningHQname(), new SupplierReceiptMessage(invoice));
        // The counter is incremented once per invoice, not once per line.
        sm.getProbe().inc("replenish.completed");
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "ProductReplenishTx: " + invoice;
    }
}
