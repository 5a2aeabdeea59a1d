/*
 * Applies one inventory movement at HQ: the constructor copies the receipt and the direction out
 * of the incoming message, and execute passes both to the storage's inventory-mirror adjustment,
 * then answers with a plain success. Nothing is checked here, so whether stock goes in or out
 * depends only on the direction the message carries.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.AdjustHeadQuarterInventoryMessage;

/**
 * Moves the lines of a receipt in or out of the mirrors of the supermarkets whose stock they used.
 */
public class AdjustHeadQuarterInventoryTransaction extends AbstractTransaction {
    private final HQ hq;
    private final Receipt receipt;
    private final HQ.SMInventoryDirection movement;

    public AdjustHeadQuarterInventoryTransaction(final HQ hq, final AdjustHeadQuarterInventoryMessage incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.receipt = incoming.getReceipt();
        this.movement = incoming.getMovement();
    }

    @Override
    public Response execute() {
        // No result of the call is inspected, so the reply is OK unless the call throws.
        hq.getStorage().adjustInventoryMirror(receipt, movement);
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "AdjustHeadQuarterInventoryTx: " + movement + ", receipt=" + receipt;
    }
}
