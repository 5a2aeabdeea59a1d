/*
 * Carries one IssuedAdvertisement from the supermarket advertisement package as an XML root
 * element; the public constructor takes it as given, and the private no-argument one leaves it
 * null for JAXB.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.sm.advertisement.IssuedAdvertisement;

/**
 * Response carrying an advertisement the HQ suggests.
 */
@XmlRootElement
public class SuggestedAdvertisementResponse extends AbstractResponse {
    private static final long serialVersionUID = 2626059106244061298L;

    /**
     * JAXB marshals this annotated field; getAdvertisement returns this same object, not a copy.
     */
    @XmlElement
    private final IssuedAdvertisement advertisement;

    /**
     * This constructor provided for JAXB
     */
    private SuggestedAdvertisementResponse() {
        this(null);
    }

    public SuggestedAdvertisementResponse(final IssuedAdvertisement advertisement) {
        this.advertisement = advertisement;
    }

    public IssuedAdvertisement getAdvertisement() {
        return advertisement;
    }

    @Override
    public String toString() {
        // A null advertisement prints as "Suggested advertisement: null".
        return "Suggested advertisement: " + advertisement;
    }
}
