/*
 * Runs a discount-issue request in this order: reserve a slot in the discount agent, create a
 * batch, set each discount on the inventory, register the batch with the agent, then raise the
 * hotness of the batch's barcodes by the configured discount amount.
 */
package org.dordetix.jbb.sm.tx;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.discount.Discount;
import org.dordetix.jbb.sm.discount.DiscountAgent;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.DiscountIssueRequest;
import org.dordetix.jbb.sm.tx.response.DiscountIssueResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Puts a new batch of discounts in force, if the discount agent has room for one; some of the
 * discounted products become hot.
 */
public class DiscountIssueTransaction extends AbstractTransaction {
    private final SM sm;

    public DiscountIssueTransaction(SM sm, DiscountIssueRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        DiscountAgent agent = sm.getStorage().getDiscountAgent();
        // Without a free slot the answer is false, and no batch is created, so the inventory and
        // hotness stay unchanged.
        if (!agent.reserveSlot()) {
            return new DiscountIssueResponse(false);
        }
        List<Discount> batch = agent.createDiscountBatch();
        Inventory inventory = sm.getStorage().getInventory();
        List<Long> barcodes = new ArrayList<>(batch.size());
        for (Discount discount : batch) {
            inventory.setDiscount(discount);
            barcodes.add(discount.getBarcode());
        }
        // Registering the batch is what lets DiscountRemoveTransaction poll it later and clear
        // these same discounts from the inventory.
        agent.addDiscountBatch(batch);
        // Every barcode collected in the loop gets the same configured increment; an empty batch
        // raises nothing.
        sm.updateHotness(barcodes, JbbProperties.getInstance().getHotnessDiscount());
        return new DiscountIssueResponse(true);
    }

    @Override
    public String toString() {
        return "DiscountIssueTx: sm=" + sm.getName();
    }
}
