/*
 * Moves at most one queued online order on to order fulfilment per run. The request picks the
 * in-store pickup queue or the shipping queue, and storage polls the next entry. That entry is
 * wrapped in the matching message for the unit named by getOFName.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.OnlineOrderProcessRequest;
import org.dordetix.jbb.of.tx.request.InStorePickupProcessMessage;
import org.dordetix.jbb.of.tx.request.ShippingOrderProcessMessage;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;
import org.dordetix.jbb.sm.entity.ShippingOrder;

/**
 * Hands the oldest queued online order of the asked kind to the order fulfilment unit.
 */
public class OnlineOrderProcessTransaction extends AbstractTransaction {
    private final HQ hq;
    /**
     * True selects the pickup queue and false the shipping queue.
     */
    private final boolean instorePickup;

    public OnlineOrderProcessTransaction(final HQ hq, final OnlineOrderProcessRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.instorePickup = incoming.isInstorePickup();
    }

    @Override
    public Response execute() {
        if (instorePickup) {
            InStorePickupOrder order = hq.getStorage().pollPickupOrder();
            // An empty queue gives null. In that case nothing is sent, yet the response is still
            // Ok, so a caller cannot tell from it whether an order moved.
            if (order != null) {
                ctx.sendMessage(hq.getOFName(), new InStorePickupProcessMessage(order));
            }
        } else {
            ShippingOrder order = hq.getStorage().pollShippingOrder();
            if (order != null) {
                ctx.sendMessage(hq.getOFName(), new ShippingOrderProcessMessage(order));
            }
        }
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "OnlineOrderProcessTx: instorePickup=" + instorePickup;
    }
}
