/*
 * Wraps one installment purchase and builds an InstallmentPurchaseReceiptTransaction on the HQ
 * from itself when dispatched. The message always reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.InstallmentPurchaseReceiptTransaction;
import org.dordetix.jbb.sm.InstallmentPurchase;

/**
 * Durable message that reports an installment purchase to the HQ.
 */
@XmlRootElement
public class InstallmentPurchaseReceiptMessage extends AbstractMessage {
    /**
     * Java serialization compares this on read; a changed value breaks older serialized instances.
     */
    private static final long serialVersionUID = 3638609449391458315L;

    @XmlElement
    private final InstallmentPurchase installmentPurchase;

    /**
     * This constructor provided for JAXB
     */
    private InstallmentPurchaseReceiptMessage() {
        // The purchase is filled in by JAXB from its element after this constructor; a missing
        // element leaves it null.
        this(null);
    }

    public InstallmentPurchaseReceiptMessage(final InstallmentPurchase installmentPurchase) {
        this.installmentPurchase = installmentPurchase;
    }

    public InstallmentPurchase getInstallmentPurchase() {
        return installmentPurchase;
    }

    @Override
    public boolean isDurable() {
        // Always true, whatever purchase is held.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction receives this message and reads the purchase through
        // getInstallmentPurchase.
        return new InstallmentPurchaseReceiptTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        // A null purchase prints as "null".
        return "Installment purchase receipt: " + installmentPurchase;
    }
}
