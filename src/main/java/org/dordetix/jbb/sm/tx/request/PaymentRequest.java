/*
 * Carries the key of an invoice and maps it onto PaymentTransaction, which runs at a supplier
 * rather than at a supermarket.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.sp.SP;
import org.dordetix.jbb.sp.tx.PaymentTransaction;

/**
 * An HQ pays the supplier the invoice of a delivery to one of its supermarkets.
 */
@XmlRootElement
public class PaymentRequest extends AbstractRequest {
    private static final long serialVersionUID = -1964283371608524305L;

    /**
     * Only the key is sent, not the whole invoice.
     */
    @XmlElement
    private final Invoice.Key key;

    @SuppressWarnings("unused")
    private PaymentRequest() {
        // XML binding uses this constructor and then sets the key field itself.
        this(null);
    }

    public PaymentRequest(Invoice.Key key) {
        this.key = key;
    }

    public Invoice.Key getKey() {
        return key;
    }

    /**
     * This overload takes an SP, so a supplier executes the request, not a supermarket.
     */
    @Override
    public Transaction getTransaction(SP sp, TransactionContext ctx) {
        return new PaymentTransaction(sp, this, ctx);
    }

    @Override
    public String toString() {
        return "Payment for invoice " + key;
    }
}
