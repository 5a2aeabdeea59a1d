/*
 * A response that wraps one Receipt as an XML element; toString embeds the receipt's own text in
 * braces.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.hq.entity.Receipt;

/**
 * The receipt of a purchase.
 */
@XmlRootElement
public class PurchaseResponse extends AbstractResponse {
    private static final long serialVersionUID = -4785219626946007213L;

    @XmlElement
    private final Receipt receipt;

    /**
     * The receipt starts as null, and toString then gives "PurchaseResponse: receipt={null}".
     */
    @SuppressWarnings("unused")
    private PurchaseResponse() {
        // JAXB
        this(null);
    }

    public PurchaseResponse(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse: receipt={" + receipt + "}";
    }
}
