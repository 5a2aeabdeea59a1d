/*
 * A response with one flag, written to XML as an element and read back through isIssued and
 * toString.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Tells whether a new discount batch was issued.
 */
@XmlRootElement
public class DiscountIssueResponse extends AbstractResponse {
    private static final long serialVersionUID = 8350946577613101127L;

    @XmlElement
    private final boolean issued;

    /**
     * Defaults the flag to false, so unless the XML sets it, the response reads as not issued and
     * prints "DiscountIssueResponse: issued=false".
     */
    @SuppressWarnings("unused")
    private DiscountIssueResponse() {
        // JAXB
        this(false);
    }

    public DiscountIssueResponse(boolean issued) {
        this.issued = issued;
    }

    public boolean isIssued() {
        return issued;
    }

    @Override
    public String toString() {
        return "DiscountIssueResponse: issued=" + issued;
    }
}
