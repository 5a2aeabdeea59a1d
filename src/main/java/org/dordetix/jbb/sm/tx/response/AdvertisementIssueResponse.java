/*
 * A response with one flag, written to XML as an element and read through isIssued and toString.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Tells whether a new advertisement batch was issued.
 */
@XmlRootElement
public class AdvertisementIssueResponse extends AbstractResponse {
    private static final long serialVersionUID = -3079232125387620347L;

    @XmlElement
    private final boolean issued;

    /**
     * The flag starts as false here, so unless the XML sets it, the response reads as not issued;
     * toString then gives "AdvertisementIssueResponse: issued=false".
     */
    @SuppressWarnings("unused")
    private AdvertisementIssueResponse() {
        // JAXB
        this(false);
    }

    public AdvertisementIssueResponse(boolean issued) {
        this.issued = issued;
    }

    public boolean isIssued() {
        return issued;
    }

    @Override
    public String toString() {
        return "AdvertisementIssueResponse: issued=" + issued;
    }
}
