/*
 * Holds only a supermarket name plus the saturate flag kept by the parent, and on dispatch builds
 * an AssociativityOfCategoryTransaction on the HQ from itself.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.AssociativityOfCategoryTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractBusinessTxInjectorRequest;

/**
 * Injector request to mine which categories are bought together in a supermarket.
 */
@XmlRootElement
public class AssociativityOfCategoryRequest extends AbstractBusinessTxInjectorRequest {
    /**
     * Fixed for Java serialization; a new value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1708694606691884879L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private AssociativityOfCategoryRequest() {
        // The null name and false flag are placeholders; JAXB fills smName from its element
        // afterwards.
        this(null, false);
    }

    public AssociativityOfCategoryRequest(final String smName, final boolean isSaturate) {
        // The flag goes to the parent, which stores it; this class keeps only the name.
        super(isSaturate);
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction receives this request whole and reads the name through getSmName.
        return new AssociativityOfCategoryTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Associativity of Category for " + smName;
    }
}
