/*
 * Carries a customer id and an amount to the HQ and builds a CheckAndReserveCreditTransaction from
 * itself; no checking happens here, so both the credit test and the reservation belong to that
 * transaction.
 */
package org.dordetix.jbb.hq.tx.request;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.CheckAndReserveCreditTransaction;

/**
 * Request to check that a customer has the credit for an amount and to reserve it.
 */
@XmlRootElement
public class CheckAndReserveCreditRequest extends AbstractRequest {
    /**
     * Kept fixed so Java serialization can read back instances written earlier.
     */
    private static final long serialVersionUID = -3555320945698467902L;

    @XmlElement
    private final long customerId;

    /**
     * BigDecimal holds the amount as an exact decimal, so a value such as 0.10 keeps its exact
     * digits, which a double would not.
     */
    @XmlElement
    private final BigDecimal amount;

    /**
     * This constructor provided for JAXB
     */
    private CheckAndReserveCreditRequest() {
        // Zero and null stand until JAXB overwrites them from the customerId and amount elements;
        // a missing amount element leaves null.
        this(0, null);
    }

    public CheckAndReserveCreditRequest(final long customerId, final BigDecimal amount) {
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
        return new CheckAndReserveCreditTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        // A null amount prints as "null" rather than throwing.
        return "Check and reserve credit " + amount + " for customer #" + customerId;
    }
}
