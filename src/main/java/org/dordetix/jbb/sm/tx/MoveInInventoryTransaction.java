/*
 * Runs a move-in message. The quantity is first added to this supermarket's inventory, then the SM
 * reports the move to the HQ as a single receipt line in the IN direction.
 */
package org.dordetix.jbb.sm.tx;

import java.math.BigDecimal;
import java.util.Collections;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.MoveInInventoryMessage;

/**
 * Puts stock back into this supermarket and reports it to the owning HQ.
 */
public class MoveInInventoryTransaction extends AbstractTransaction {
    private final SM sm;
    private final long barcode;
    private final int quantity;

    public MoveInInventoryTransaction(SM sm, MoveInInventoryMessage message, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.barcode = message.getBarcode();
        this.quantity = message.getQuantity();
    }

    @Override
    public Response execute() {
        // Stock is added before the report, so the report describes a move that has already been
        // made.
        sm.getStorage().getInventory().moveIn(barcode, quantity);
        // The line carries a zero amount. The 0 fills the argument where ProductReturnTransaction
        // passes the customer id.
        sm.reportInventoryMove(ctx, 0, Collections.singletonList(new ReceiptLine(barcode, quantity, BigDecimal.ZERO)),
                HQ.SMInventoryDirection.IN);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "MoveInInventoryTx: barcode=" + barcode + ", quantity=" + quantity;
    }
}
