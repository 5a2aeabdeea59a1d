/*
 * Carries a customer id and a BigDecimal amount to the HQ and builds a DrawCreditTransaction from
 * itself; the draw itself, including any reserved credit it relies on, is handled there, not here.
 */
package org.dordetix.jbb.hq.tx.request;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.DrawCreditTransaction;

/**
 * Request to draw an amount, reserved before, from the credit of a customer.
 */
@XmlRootElement
public class DrawCreditRequest extends AbstractRequest {
    /**
     * Java serialization needs this fixed to read back earlier instances.
     */
    private static final long serialVersionUID = 4031882572283297624L;

    @XmlElement
    private final long customerId;

    /**
     * BigDecimal holds the amount as an exact decimal, not a rounded double.
     */
    @XmlElement
    private final BigDecimal amount;

    /**
     * This constructor provided for JAXB
     */
    private DrawCreditRequest() {
        // JAXB replaces the zero and null from the customerId and amount elements after
        // construction.
        this(0, null);
    }

    public DrawCreditRequest(final long customerId, final BigDecimal amount) {
        this.customerId = customerId;
        this.amount = amount;
    }

    public long getCustomerId() {
        return customerId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this request itself, so the transaction reads id and amount through the getters.
        return new DrawCreditTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Draw credit " + amount + " for customer #" + customerId;
    }
}
