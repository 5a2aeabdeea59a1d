/*
 * Carries one Receipt as an XML root element, created either with a given receipt or, through the
 * private no-argument constructor, empty for JAXB to fill.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.hq.entity.Receipt;

/**
 * Response carrying a receipt the HQ keeps.
 */
@XmlRootElement
public class RandomReceiptResponse extends AbstractResponse {
    private static final long serialVersionUID = -3420930597433195344L;

    @XmlElement
    private final Receipt receipt;

    /**
     * This constructor provided for JAXB
     */
    private RandomReceiptResponse() {
        this(null);
    }

    public RandomReceiptResponse(final Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Returns the stored receipt itself, not a copy.
     */
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        // Concatenation uses the receipt's own toString; with no receipt this yields "Random
        // receipt: null".
        return "Random receipt: " + receipt;
    }
}
