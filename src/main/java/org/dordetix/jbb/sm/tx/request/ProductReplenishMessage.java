/*
 * Carries a supplier invoice to a supermarket and maps it onto ProductReplenishTransaction. That
 * transaction stocks each invoiced line and passes the invoice on to the owning HQ.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.ProductReplenishTransaction;
import org.dordetix.jbb.sp.Invoice;

/**
 * A supplier delivers the products of an invoice to the supermarket. Durable: the delivered stock
 * must arrive.
 */
@XmlRootElement
public class ProductReplenishMessage extends AbstractMessage {
    private static final long serialVersionUID = 5095719384718023621L;

    @XmlElement
    private final Invoice invoice;

    /**
     * XML binding builds the message through this constructor and fills in the invoice afterwards.
     */
    @SuppressWarnings("unused")
    private ProductReplenishMessage() {
        this(null);
    }

    public ProductReplenishMessage(Invoice invoice) {
        this.invoice = invoice;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    /**
     * Durability is fixed to true for every instance, whatever the invoice holds.
     */
    @Override
    public boolean isDurable() {
        return true;
    }

    /**
     * Each delivery gets a new transaction bound to the given SM and context.
     */
    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new ProductReplenishTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Product Replenish: " + invoice;
    }
}
