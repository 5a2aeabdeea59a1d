/*
 * Holds a supermarket name plus the parent's saturate flag and builds an InventoryValueTransaction
 * on the HQ from itself.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.InventoryValueTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractBusinessTxInjectorRequest;

/**
 * Injector request for the value of the stock of a supermarket.
 */
@XmlRootElement
public class InventoryValueRequest extends AbstractBusinessTxInjectorRequest {
    /**
     * Java serialization compares this on read; changing it breaks older instances.
     */
    private static final long serialVersionUID = -1146521808051495969L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private InventoryValueRequest() {
        // JAXB overwrites the null name from the smName element after construction.
        this(null, false);
    }

    public InventoryValueRequest(final String smName, final boolean isSaturate) {
        super(isSaturate);
        // The saturate flag is passed to the parent, which stores it.
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction reads the name through getSmName on this request.
        return new InventoryValueTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Inventory value for " + smName;
    }
}
