/*
 * Wraps one receipt and builds a PurchaseReceiptTransaction on the HQ from itself. The message
 * always reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.PurchaseReceiptTransaction;

/**
 * Durable message that reports the receipt of a purchase to the HQ.
 */
@XmlRootElement
public class PurchaseReceiptMessage extends AbstractMessage {
    /**
     * Java serialization checks this on read, so it must not change.
     */
    private static final long serialVersionUID = -2805131027914872939L;

    @XmlElement
    private final Receipt receipt;

    /**
     * This constructor provided for JAXB
     */
    private PurchaseReceiptMessage() {
        // JAXB fills the receipt from its element after this runs; a missing element leaves it
        // null.
        this(null);
    }

    public PurchaseReceiptMessage(final Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public boolean isDurable() {
        // Always true, whatever the receipt.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction reads the receipt through getReceipt on this message.
        return new PurchaseReceiptTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Purchase receipt: " + receipt;
    }
}
