/*
 * Holds one customer id and builds a ResolveCustomerTransaction on the HQ from itself when
 * dispatched.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.ResolveCustomerTransaction;

/**
 * Request for the name of the HQ a customer belongs to.
 */
@XmlRootElement
public class ResolveCustomerRequest extends AbstractRequest {
    /**
     * Fixed so Java serialization can read back earlier instances.
     */
    private static final long serialVersionUID = -3389875840280950598L;

    @XmlElement
    private final long customerId;

    /**
     * This constructor provided for JAXB
     */
    private ResolveCustomerRequest() {
        // JAXB overwrites the zero id from the customerId element; without the element the id
        // stays 0.
        this(0);
    }

    public ResolveCustomerRequest(final long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this request whole, so the transaction reads the id through getCustomerId.
        return new ResolveCustomerTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Resolve customer #" + customerId;
    }
}
