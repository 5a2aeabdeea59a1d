/*
 * Runs an unreserve request. The inventory releases the quantity, and a release short of the
 * requested amount is raised as an exception rather than answered with a reply.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.UnreserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.InventoryResponse;

/**
 * Releases stock of this supermarket that an online order reserved and no longer needs.
 */
public class UnreserveInventoryTransaction extends AbstractTransaction {
    private final SM sm;
    private final long barcode;
    private final int quantity;

    public UnreserveInventoryTransaction(SM sm, UnreserveInventoryRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
        this.barcode = request.getBarcode();
        this.quantity = request.getQuantity();
    }

    @Override
    public Response execute() {
        int unreserved = sm.getStorage().getInventory().unreserve(barcode, quantity);
        // For example, if 4 are to be released but only 2 were reserved,
        // IncorrectUnreserveException is thrown with both numbers in its message.
        if (unreserved < quantity) {
            throw new IncorrectUnreserveException(sm.getName() + " had only " + unreserved + " of " + quantity
                    + " reserved for " + barcode);
        }
        // The reply carries the barcode and the released count, which OnlinePurchaseTransaction
        // does not read.
        return new InventoryResponse(barcode, unreserved);
    }

    @Override
    public String toString() {
        return "UnreserveInventoryTx: barcode=" + barcode + ", quantity=" + quantity;
    }
}
