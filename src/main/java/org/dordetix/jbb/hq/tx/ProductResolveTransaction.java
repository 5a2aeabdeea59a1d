/*
 * Resolves a barcode for the sender. The constructor keeps the barcode from the request, and
 * execute looks it up in the catalogue held by storage.
 */
package org.dordetix.jbb.hq.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.tx.request.ProductResolveRequest;
import org.dordetix.jbb.hq.tx.response.ProductResolveResponse;
import org.dordetix.jbb.sm.tx.response.ProductResolveFailedResponse;

/**
 * Looks a product up in the catalogue.
 */
public class ProductResolveTransaction extends AbstractTransaction {
    private final HQ hq;
    private final long barcode;

    public ProductResolveTransaction(final HQ hq, final ProductResolveRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.barcode = incoming.getBarcode();
    }

    @Override
    public Response execute() {
        Product product = hq.getStorage().getProduct(barcode);
        // An unknown barcode yields the dedicated ProductResolveFailedResponse, not the
        // ErrorResponse that the customer lookups return. A hit returns the Product itself.
        if (product == null) {
            return new ProductResolveFailedResponse();
        }
        return new ProductResolveResponse(product);
    }

    @Override
    public String toString() {
        return "ProductResolveTx: barcode=" + barcode;
    }
}
