/*
 * Holds a supermarket name plus the parent's saturate flag and builds a BusinessReportTransaction
 * on the HQ from itself; a BusinessReportResponse is the type that carries a report back.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.BusinessReportTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractBusinessTxInjectorRequest;

/**
 * Injector request for the business report of the company of a supermarket.
 */
@XmlRootElement
public class BusinessReportRequest extends AbstractBusinessTxInjectorRequest {
    /**
     * Java serialization matches this value on read, so it must stay fixed.
     */
    private static final long serialVersionUID = -770091570704362590L;

    @XmlElement
    private final String smName;

    /**
     * This constructor provided for JAXB
     */
    private BusinessReportRequest() {
        // JAXB calls this and then sets smName from its element, replacing the null.
        this(null, false);
    }

    public BusinessReportRequest(final String smName, final boolean isSaturate) {
        super(isSaturate);
        // The saturate flag lives in the parent class.
        this.smName = smName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new BusinessReportTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Business report for " + smName;
    }
}
