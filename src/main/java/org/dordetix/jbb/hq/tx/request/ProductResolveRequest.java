/*
 * Holds one barcode and builds a ProductResolveTransaction on the HQ from itself when dispatched.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.ProductResolveTransaction;

/**
 * Request for the product with a barcode.
 */
@XmlRootElement
public class ProductResolveRequest extends AbstractRequest {
    /**
     * Fixed for Java serialization; a new value makes older instances unreadable.
     */
    private static final long serialVersionUID = 2940303340620181475L;

    @XmlElement
    private final long barcode;

    /**
     * This constructor provided for JAXB
     */
    private ProductResolveRequest() {
        // The zero barcode is a placeholder; JAXB sets the real value from the barcode element,
        // and without that element it stays 0.
        this(0);
    }

    public ProductResolveRequest(final long barcode) {
        this.barcode = barcode;
    }

    public long getBarcode() {
        return barcode;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this request, so the transaction reads the barcode through getBarcode.
        return new ProductResolveTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Resolve product " + barcode;
    }
}
