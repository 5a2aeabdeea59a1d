/*
 * Wraps one supplier invoice and builds a SupplierReceiptTransaction on the HQ from itself. The
 * message always reports itself as durable.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.SupplierReceiptTransaction;
import org.dordetix.jbb.sp.Invoice;

/**
 * Durable message that reports a supplier invoice delivered to a supermarket.
 */
@XmlRootElement
public class SupplierReceiptMessage extends AbstractMessage {
    /**
     * Fixed for Java serialization; changing it breaks loading of older instances.
     */
    private static final long serialVersionUID = 3822952504707132667L;

    @XmlElement
    private final Invoice invoice;

    /**
     * This constructor provided for JAXB
     */
    private SupplierReceiptMessage() {
        // JAXB sets the invoice from its element after this constructor runs; without the element
        // it stays null.
        this(null);
    }

    public SupplierReceiptMessage(final Invoice invoice) {
        this.invoice = invoice;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    @Override
    public boolean isDurable() {
        // Always true, whatever invoice is held.
        return true;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // Passes this message, so the transaction reads the invoice through getInvoice.
        return new SupplierReceiptTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Supplier receipt: " + invoice;
    }
}
