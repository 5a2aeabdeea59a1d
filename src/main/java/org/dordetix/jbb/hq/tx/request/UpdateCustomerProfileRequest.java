/*
 * Carries a customer id and a profile to the HQ and builds an UpdateCustomerProfileTransaction
 * from itself; how the profile is written is left to that transaction.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.tx.UpdateCustomerProfileTransaction;

/**
 * Request that writes a customer profile back to the HQ.
 */
@XmlRootElement
public class UpdateCustomerProfileRequest extends AbstractRequest {
    /**
     * Java serialization checks this on read, so it stays unchanged.
     */
    private static final long serialVersionUID = -2773952108650762910L;

    @XmlElement
    private final long customerId;

    @XmlElement
    private final CustomerProfile profile;

    /**
     * This constructor provided for JAXB
     */
    private UpdateCustomerProfileRequest() {
        // Zero and null are placeholders that JAXB overwrites from the customerId and profile
        // elements.
        this(0, null);
    }

    /**
     * The id and the profile are stored independently; nothing here checks that they refer to the
     * same customer.
     */
    public UpdateCustomerProfileRequest(final long customerId, final CustomerProfile profile) {
        this.customerId = customerId;
        this.profile = profile;
    }

    public long getCustomerId() {
        return customerId;
    }

    public CustomerProfile getProfile() {
        return profile;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new UpdateCustomerProfileTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        // Prints only the id, so the profile's own toString is never called here.
        return "Update profile of customer #" + customerId;
    }
}
