/*
 * Wraps one installment purchase and builds an InstallmentPurchaseVoidMessageTransaction on the HQ
 * from itself, a different transaction class from the InstallmentPurchaseVoidTransaction built by
 * InstallmentPurchaseVoidRequest. The message always reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.InstallmentPurchaseVoidMessageTransaction;
import org.dordetix.jbb.sm.InstallmentPurchase;

/**
 * Durable message that makes the HQ void one installment purchase.
 */
@XmlRootElement
public class InstallmentPurchaseVoidMessage extends AbstractMessage {
    /**
     * Java serialization checks this value, so it must stay unchanged.
     */
    private static final long serialVersionUID = -4245197510939031406L;

    @XmlElement
    private final InstallmentPurchase installmentPurchase;

    /**
     * This constructor provided for JAXB
     */
    private InstallmentPurchaseVoidMessage() {
        // JAXB fills the purchase from its XML element afterwards; without the element it stays
        // null.
        this(null);
    }

    public InstallmentPurchaseVoidMessage(final InstallmentPurchase installmentPurchase) {
        this.installmentPurchase = installmentPurchase;
    }

    public InstallmentPurchase getInstallmentPurchase() {
        return installmentPurchase;
    }

    @Override
    public boolean isDurable() {
        // Always true, regardless of the purchase.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this message, so the transaction reads the purchase via getInstallmentPurchase.
        return new InstallmentPurchaseVoidMessageTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Installment purchase void: " + installmentPurchase;
    }
}
