/*
 * Processes an in-store pickup order. The only work is a random chance, set by the fulfillment's
 * customer rating percent, of sending a product review message for the order to the owning HQ. It
 * then returns an OK response.
 */
package org.dordetix.jbb.of.tx;

import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.CustomerProductReviewMessage;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.of.tx.request.InStorePickupProcessMessage;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;

public final class InStorePickupProcessTransaction extends AbstractTransaction {

    private final OrderFulfillment of;
    private final InStorePickupOrder order;

    public InStorePickupProcessTransaction(OrderFulfillment orderFulfillment, InStorePickupProcessMessage incoming, TransactionContext ctx) {
        super(ctx);
        this.of = orderFulfillment;
        // Only the order is kept from the incoming message.
        this.order = incoming.getOrder();
    }


    @Override
    public Response execute() {
        // nextInt(100) yields 0 to 99, so a percent of 30 sends a review in about 30 of 100 runs.
        // A percent of 0 never sends one, and 100 or more always does.
        if (ThreadLocalRandom.current().nextInt(100) < of.getCustomerRatingPercent()) {
            ctx.sendMessage(of.getOwningHQ(), new CustomerProductReviewMessage(order));
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "InStorePickupProcessTx: order={" + order + "}";
    }
}
