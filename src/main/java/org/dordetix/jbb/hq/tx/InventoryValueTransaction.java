/*
 * Computes the value of one supermarket's goods as the HQ sees them. Storage gives the per-barcode
 * counts it mirrors for that supermarket, and each count is priced from the catalogue and added to
 * the total.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.tx.request.InventoryValueRequest;
import org.dordetix.jbb.hq.tx.response.InventoryValueResponse;

/**
 * Values the stock of a supermarket by the mirror and the catalogue prices.
 */
public class InventoryValueTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;

    public InventoryValueTransaction(final HQ hq, final InventoryValueRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
    }

    @Override
    public Response execute() {
        Storage storage = hq.getStorage();
        Map<Long, AtomicLong> mirror = storage.getInventoryMirror(smName);
        // A supermarket name that storage has no mirror for yields an ErrorResponse naming it and
        // this HQ, not a zero total.
        if (mirror == null) {
            return new ErrorResponse("No supermarket " + smName + " in " + hq.getName());
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<Long, AtomicLong> entry : mirror.entrySet()) {
            Product product = storage.getProduct(entry.getKey());
            // Barcodes missing from the catalogue add nothing, and an empty mirror leaves the
            // total at zero.
            if (product != null) {
                // For example, a price of 2.50 with a mirrored count of 4 adds 10.00. Each count
                // is read once through its AtomicLong as the loop reaches it.
                total = total.add(product.getPrice().multiply(BigDecimal.valueOf(entry.getValue().get())));
            }
        }
        return new InventoryValueResponse(total);
    }

    @Override
    public String toString() {
        return "InventoryValueTx: sm=" + smName;
    }
}
