package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.MoveoutInventoryRequest;
import org.dordetix.jbb.sm.tx.response.MoveoutInventoryResponse;

/**
 * Takes stock reserved by {@link ReserveInventoryTransaction} out of this supermarket for an online
 * order taken by another one, and orders more if the stock runs low. The order taker's receipt
 * reports the move to the HQs.
 */
public class MoveoutInventoryTransaction extends AbstractTransaction {
    private final SM sm;
    private final long barcode;
    private final int quantity;

    public MoveoutInventoryTransaction(SM sm, MoveoutInventoryRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.barcode = request.getBarcode();
        this.quantity = request.getQuantity();
    }

    @Override
    public Response execute() {
        int moved = sm.getStorage().getInventory().moveOut(barcode, quantity);
        // Moving out fewer than asked means the quantity was not reserved here. The exception ends
        // the transaction before any replenishment.
        if (moved < quantity) {
            throw new MoveOutUnreservedItemsException(sm.getName() + " has not " + quantity + " of " + barcode
                    + " reserved");
        }
        // Replenishment is checked after the move, so it sees the reduced stock.
        sm.replenishIfNeeded(ctx, barcode);
        return new MoveoutInventoryResponse(barcode, moved);
    }

    @Override
    public String toString() {
        return "MoveoutInventoryTx: barcode=" + barcode + ", quantity=" + quantity;
    }
}
