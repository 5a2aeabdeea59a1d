/*
 * Holds one barcode and builds a ProductReviewScoreTransaction on the HQ from itself; the
 * transaction class name drops the Get prefix used by this request.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.ProductReviewScoreTransaction;

/**
 * Request for the customer review score of a product.
 */
@XmlRootElement
public class GetProductReviewScoreRequest extends AbstractRequest {
    /**
     * Java serialization checks this on read, so it stays fixed.
     */
    private static final long serialVersionUID = -3284951438639227761L;

    @XmlElement
    private final long barcode;

    /**
     * This constructor provided for JAXB
     */
    private GetProductReviewScoreRequest() {
        // JAXB sets the barcode from its element after this runs; without the element the barcode
        // stays 0.
        this(0);
    }

    public GetProductReviewScoreRequest(final long barcode) {
        this.barcode = barcode;
    }

    public long getBarcode() {
        return barcode;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this request, so the transaction reads the barcode through getBarcode.
        return new ProductReviewScoreTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Get review score of product " + barcode;
    }
}
