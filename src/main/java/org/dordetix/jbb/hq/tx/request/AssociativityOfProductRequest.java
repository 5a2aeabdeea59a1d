/*
 * Holds a supermarket name plus the parent's saturate flag, and on dispatch builds an
 * AssociativityOfProductTransaction on the HQ from itself.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.AssociativityOfProductTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractBusinessTxInjectorRequest;

/**
 * Injector request to mine which products are bought together in a supermarket.
 */
@XmlRootElement
public class AssociativityOfProductRequest extends AbstractBusinessTxInjectorRequest {
    /**
     * Java serialization checks this on read; altering it breaks loading of older serialized
     * instances.
     */
    private static final long serialVersionUID = -1553442568178206661L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private AssociativityOfProductRequest() {
        // Null and false are placeholders for JAXB, which overwrites smName from the XML after
        // construction.
        this(null, false);
    }

    public AssociativityOfProductRequest(final String smName, final boolean isSaturate) {
        // Only the parent keeps the saturate flag; this class stores the name alone.
        super(isSaturate);
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this request itself, so the transaction sees the name via getSmName.
        return new AssociativityOfProductTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Associativity of Product for " + smName;
    }
}
