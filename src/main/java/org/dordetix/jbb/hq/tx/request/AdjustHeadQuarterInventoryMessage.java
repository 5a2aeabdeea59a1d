/*
 * Durable message asking headquarters to adjust its inventory by one receipt in a given direction.
 * JAXB builds it through the private no-argument constructor, which leaves both fields null, and
 * then fills the annotated elements. getTransaction turns it into an
 * AdjustHeadQuarterInventoryTransaction bound to this message.
 */
package org.dordetix.jbb.hq.tx.request;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.AdjustHeadQuarterInventoryTransaction;

@XmlRootElement
public class AdjustHeadQuarterInventoryMessage extends AbstractMessage {

    private static final long serialVersionUID = -6547644971113430058L;

    @XmlElement
    private final Receipt receipt;

    @XmlElement
    private final HQ.SMInventoryDirection movement;

    /**
     * This constructor provided for JAXB
     */
    private AdjustHeadQuarterInventoryMessage() {
        // Delegating with nulls gives the final fields a value; unmarshalling fills the annotated
        // fields afterwards.
        this(null, null);
    }

    public AdjustHeadQuarterInventoryMessage(final Receipt receipt, final HQ.SMInventoryDirection movement) {
        this.receipt = receipt;
        this.movement = movement;
    }

    @Override
    public boolean isDurable() {
        return true;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public HQ.SMInventoryDirection getMovement() {
        return movement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdjustHeadQuarterInventoryMessage that = (AdjustHeadQuarterInventoryMessage) o;

        // Equality and hashCode look only at the receipt. Two messages with the same receipt but
        // opposite movements count as equal, and two messages with null receipts are also equal.
        if (receipt != null ? !receipt.equals(that.receipt) : that.receipt != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(receipt);
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new AdjustHeadQuarterInventoryTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Adjust HeadQuarter Inventory Message: receipt={" + receipt + "]";
    }
}
