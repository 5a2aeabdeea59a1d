/*
 * Handles a discount-remove request by polling the discount agent for a batch and clearing each of
 * its discounts from the inventory. OK is then returned.
 */
package org.dordetix.jbb.sm.tx;

import java.util.List;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.discount.Discount;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.DiscountRemoveRequest;

/**
 * Ends the oldest batch of discounts in force; with none in force there is nothing to do.
 */
public class DiscountRemoveTransaction extends AbstractTransaction {
    private final SM sm;

    public DiscountRemoveTransaction(SM sm, DiscountRemoveRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        // The batch was registered by DiscountIssueTransaction only after its discounts had been
        // set on the inventory.
        List<Discount> batch = sm.getStorage().getDiscountAgent().pollDiscountBatch();
        // A null batch means none is in force, so the inventory is left as it is and OK is still
        // returned.
        if (batch != null) {
            Inventory inventory = sm.getStorage().getInventory();
            for (Discount discount : batch) {
                inventory.clearDiscount(discount);
            }
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "DiscountRemoveTx: sm=" + sm.getName();
    }
}
