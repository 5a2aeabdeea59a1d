/*
 * A failure response that carries a free-text reason as an XML element and appends it to its
 * toString output.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.FailedResponse;

/**
 * A supermarket has not enough stock of a product; the message says why.
 */
@XmlRootElement
public class InventoryDepletedResponse extends FailedResponse {
    private static final long serialVersionUID = -1779066009584386413L;

    @XmlElement
    private final String message;

    /**
     * The message starts as null; if it is never set, string concatenation makes toString return
     * "InventoryDepletedResponse: null".
     */
    @SuppressWarnings("unused")
    private InventoryDepletedResponse() {
        // JAXB
        this(null);
    }

    public InventoryDepletedResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InventoryDepletedResponse: " + message;
    }
}
