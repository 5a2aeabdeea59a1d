/*
 * Holds a supermarket name and builds a GetSuggestedAdvertisementTransaction on the HQ from
 * itself. It extends AbstractRequest directly, so unlike the injector requests it has no saturate
 * flag.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.GetSuggestedAdvertisementTransaction;

/**
 * Request for an advertisement the HQ suggests to a supermarket.
 */
@XmlRootElement
public class GetSuggestedAdvertisementRequest extends AbstractRequest {
    /**
     * Fixed so Java serialization can read earlier instances.
     */
    private static final long serialVersionUID = -674990157101774108L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private GetSuggestedAdvertisementRequest() {
        // JAXB replaces the null name from the smName element after construction.
        this(null);
    }

    public GetSuggestedAdvertisementRequest(final String smName) {
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction reads the name through getSmName on this request.
        return new GetSuggestedAdvertisementTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Get suggested advertisement for " + smName;
    }
}
