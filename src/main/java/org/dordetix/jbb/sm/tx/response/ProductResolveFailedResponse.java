package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.FailedResponse;

/**
 * The HQ knows no product with the barcode asked for.
 */
@XmlRootElement
public class ProductResolveFailedResponse extends FailedResponse {
    private static final long serialVersionUID = 3324000744398858409L;

    /**
     * No field holds the barcode, so the caller must keep track of what it asked for.
     */
    @Override
    public String toString() {
        return "ProductResolveFailedResponse";
    }
}
