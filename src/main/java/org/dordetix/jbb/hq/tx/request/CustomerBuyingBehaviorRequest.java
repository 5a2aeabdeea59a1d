/*
 * Holds a supermarket name plus the parent's saturate flag and builds a
 * CustomerBuyingBehaviorTransaction on the HQ from itself when dispatched.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.CustomerBuyingBehaviorTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractBusinessTxInjectorRequest;

/**
 * Injector request to mine what the customers of a supermarket buy.
 */
@XmlRootElement
public class CustomerBuyingBehaviorRequest extends AbstractBusinessTxInjectorRequest {
    /**
     * Java serialization compares this on read; changing it breaks older serialized instances.
     */
    private static final long serialVersionUID = 3156807729199640781L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private CustomerBuyingBehaviorRequest() {
        // The null name is replaced by JAXB from the smName element after construction.
        this(null, false);
    }

    public CustomerBuyingBehaviorRequest(final String smName, final boolean isSaturate) {
        // The saturate flag is handed to the parent; only the name is stored here.
        super(isSaturate);
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction gets this request and reads the name through getSmName.
        return new CustomerBuyingBehaviorTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Customer buying behavior for " + smName;
    }
}
