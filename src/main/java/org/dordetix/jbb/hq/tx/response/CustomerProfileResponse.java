/*
 * Holds one customer profile for return to a caller; unlike the request classes, it builds no
 * transaction.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.hq.entity.CustomerProfile;

/**
 * Response carrying a customer profile.
 */
@XmlRootElement
public class CustomerProfileResponse extends AbstractResponse {
    /**
     * Java serialization compares this on read, so it must stay fixed.
     */
    private static final long serialVersionUID = -177391589631139587L;

    @XmlElement
    private final CustomerProfile profile;

    /**
     * This constructor provided for JAXB
     */
    private CustomerProfileResponse() {
        // JAXB fills the profile from its element after construction; a missing element leaves it
        // null.
        this(null);
    }

    public CustomerProfileResponse(final CustomerProfile profile) {
        this.profile = profile;
    }

    public CustomerProfile getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        // A null profile prints as "null".
        return "Customer profile: " + profile;
    }
}
