/*
 * Carries one customer zip code as an XML root element, built either with the zip directly or,
 * through the private no-argument constructor, with null for JAXB to fill.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response carrying the zip code of a customer.
 */
@XmlRootElement
public class FindCustomerZipResponse extends AbstractResponse {
    private static final long serialVersionUID = -1484902904804006149L;

    /**
     * JAXB marshals this annotated field; getZip returns the same string.
     */
    @XmlElement
    private final String zip;

    /**
     * This constructor provided for JAXB
     */
    private FindCustomerZipResponse() {
        this(null);
    }

    public FindCustomerZipResponse(final String zip) {
        this.zip = zip;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public String toString() {
        // A null zip prints as "Customer zip null".
        return "Customer zip " + zip;
    }
}
