/*
 * Maps a product-return request onto ProductReturnTransaction; its base class is the business
 * injector request rather than the service one.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.ProductReturnTransaction;

/**
 * A customer brings back the products of an earlier purchase.
 */
@XmlRootElement
public class ProductReturnRequest extends AbstractBusinessTxInjectorRequest {
    private static final long serialVersionUID = 2941875529384011452L;

    /**
     * XML binding needs this constructor to create the request before filling its inherited
     * fields.
     */
    @SuppressWarnings("unused")
    private ProductReturnRequest() {
        // deserialization
    }

    /**
     * isSaturate is handed to the base class unchanged.
     */
    public ProductReturnRequest(boolean isSaturate) {
        super(isSaturate);
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new ProductReturnTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Product Return, " + super.toString();
    }
}
