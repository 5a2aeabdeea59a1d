/*
 * Takes the order out of the incoming message in the constructor. On execute it passes the order
 * to storage's addOrder and answers Ok.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.StoreOrderMessage;
import org.dordetix.jbb.sm.entity.Order;

/**
 * Queues an online order until the HQ processes orders of its kind.
 */
public class StoreOrderTransaction extends AbstractTransaction {
    private final HQ hq;
    private final Order order;

    public StoreOrderTransaction(final HQ hq, final StoreOrderMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.order = incoming.getOrder();
    }

    @Override
    public Response execute() {
        // No check on the kind of order happens here; addOrder receives the general Order type,
        // whatever its kind.
        hq.getStorage().addOrder(order);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "StoreOrderTx: order=" + order;
    }
}
