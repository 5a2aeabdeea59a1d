/*
 * Runs a reserve request from another supermarket. The inventory reserves the quantity, and any
 * result short of the full amount is answered as depleted rather than as a partial reservation.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.ReserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.InventoryDepletedResponse;
import org.dordetix.jbb.sm.tx.response.ReserveInventoryResponse;

/**
 * Reserves stock of this supermarket for an online order taken by another one.
 */
public class ReserveInventoryTransaction extends AbstractTransaction {
    private final SM sm;
    private final long barcode;
    private final int quantity;

    public ReserveInventoryTransaction(SM sm, ReserveInventoryRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.barcode = request.getBarcode();
        this.quantity = request.getQuantity();
    }

    @Override
    public Response execute() {
        int reserved = sm.getStorage().getInventory().reserve(barcode, quantity);
        // For example, if 5 are asked for and 3 are reserved, the reply is
        // InventoryDepletedResponse, which OnlinePurchaseTransaction reads as zero reserved.
        if (reserved < quantity) {
            return new InventoryDepletedResponse(sm.getName() + " cannot reserve " + quantity + " of " + barcode);
        }
        // On success the reply carries the inventory's own reserved count for the barcode.
        return new ReserveInventoryResponse(barcode, reserved);
    }

    @Override
    public String toString() {
        return "ReserveInventoryTx: barcode=" + barcode + ", quantity=" + quantity;
    }
}
