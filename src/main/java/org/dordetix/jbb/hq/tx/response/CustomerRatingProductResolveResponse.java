package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response carrying the barcode of a product with the asked rating, or null when none has it.
 */
@XmlRootElement
public class CustomerRatingProductResolveResponse extends AbstractResponse {
    private static final long serialVersionUID = 2579168503031804191L;

    /**
     * Callers must check for null before unboxing into a long, since unboxing a null Long throws
     * NullPointerException.
     */
    @XmlElement
    private final Long barcode;

    /**
     * This constructor provided for JAXB
     */
    private CustomerRatingProductResolveResponse() {
        // JAXB starts from null, which is the same value as the no-product answer.
        this(null);
    }

    public CustomerRatingProductResolveResponse(final Long barcode) {
        this.barcode = barcode;
    }

    public Long getBarcode() {
        return barcode;
    }

    @Override
    public String toString() {
        return "Product for rating: " + barcode;
    }
}
