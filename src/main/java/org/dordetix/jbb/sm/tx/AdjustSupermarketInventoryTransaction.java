package org.dordetix.jbb.sm.tx;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.AdjustSupermarketInventoryMessage;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.inventory.Inventory;

/**
 * Moves this supermarket's lines of a receipt into or out of its stock, as its HQ or a supermarket
 * taking back a purchase asks, and reports what actually moved to the owning HQ. Lines whose stock
 * is short are not moved out; stock that runs low is reordered.
 */
public class AdjustSupermarketInventoryTransaction extends AbstractTransaction {
    private final SM sm;
    private final Receipt receipt;
    private final HQ.SMInventoryDirection movement;

    public AdjustSupermarketInventoryTransaction(SM sm, AdjustSupermarketInventoryMessage message,
            TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.receipt = message.getReceipt();
        this.movement = message.getMovement();
    }

    @Override
    public Response execute() {
        Inventory inventory = sm.getStorage().getInventory();
        List<ReceiptLine> moved = new ArrayList<>();
        // Only the lines filed under this supermarket's name are moved; other supermarkets' lines
        // are left to them.
        for (ReceiptLine line : receipt.getLines().get(sm.getName())) {
            if (movement == HQ.SMInventoryDirection.IN) {
                // Moving in is never refused and adds unknown barcodes, so every line is reported
                // moved.
                inventory.moveIn(line.getBarcode(), line.getQuantity());
                moved.add(line);
            } else if (inventory.reserve(line.getBarcode(), line.getQuantity()) == line.getQuantity()) {
                inventory.moveOut(line.getBarcode(), line.getQuantity());
                moved.add(line);
                // Only moving out can run stock low, so only this branch reorders.
                sm.replenishIfNeeded(ctx, line.getBarcode());
            }
        }
        // Reports only the lines that actually moved, possibly none.
        sm.reportInventoryMove(ctx, receipt.getCustomerId(), moved, movement);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "AdjustSupermarketInventoryTx: " + movement + " " + receipt;
    }
}
