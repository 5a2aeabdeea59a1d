/*
 * Carries a customer id and a BigDecimal amount and builds a CustomerRefundTransaction on the HQ
 * from itself. Unlike CheckAndReserveCreditRequest and DrawCreditRequest, which carry the same two
 * fields, this type extends AbstractMessage and reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.CustomerRefundTransaction;

/**
 * Durable message that gives an amount back to the credit of a customer.
 */
@XmlRootElement
public class CustomerRefundMessage extends AbstractMessage {
    /**
     * Java serialization checks this value on read, so it must stay unchanged.
     */
    private static final long serialVersionUID = 820550939355862073L;

    @XmlElement
    private final long customerId;

    /**
     * BigDecimal keeps the amount as an exact decimal instead of a binary double.
     */
    @XmlElement
    private final BigDecimal amount;

    /**
     * This constructor provided for JAXB
     */
    private CustomerRefundMessage() {
        // Zero and null are overwritten by JAXB from the customerId and amount elements.
        this(0, null);
    }

    public CustomerRefundMessage(final long customerId, final BigDecimal amount) {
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
    public boolean isDurable() {
        // Always true, whatever the customer or amount.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new CustomerRefundTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        // A null amount prints as "null" instead of throwing.
        return "Refund " + amount + " to customer #" + customerId;
    }
}
