/*
 * Holds one customer id and builds a FindCustomerZipTransaction on the HQ from itself when
 * dispatched.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.FindCustomerZipTransaction;

/**
 * Request for the zip code of a customer.
 */
@XmlRootElement
public class FindCustomerZipRequest extends AbstractRequest {
    /**
     * Fixed for Java serialization; changing it breaks loading of older serialized instances.
     */
    private static final long serialVersionUID = 1438293217284306493L;

    @XmlElement
    private final long customerId;

    /**
     * This constructor provided for JAXB
     */
    private FindCustomerZipRequest() {
        // The zero id is a placeholder that JAXB overwrites from the customerId element; if the
        // element is missing the id stays 0.
        this(0);
    }

    public FindCustomerZipRequest(final long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction reads the id through getCustomerId on this request.
        return new FindCustomerZipTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Find zip of customer #" + customerId;
    }
}
