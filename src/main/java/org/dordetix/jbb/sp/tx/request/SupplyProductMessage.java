/*
 * A durable message that names a supermarket, a barcode and a quantity, all bound to XML as
 * elements. getTransaction wraps it in a new SupplyProductTransaction, which reads the three
 * values back through the getters.
 */
package org.dordetix.jbb.sp.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sp.SP;
import org.dordetix.jbb.sp.tx.SupplyProductTransaction;

/**
 * Durable message asking a supplier to deliver a quantity of a product to a supermarket.
 */
@XmlRootElement
public class SupplyProductMessage extends AbstractMessage {
    private static final long serialVersionUID = 701927264475663402L;

    @XmlElement
    private final String smName;

    @XmlElement
    private final long barcode;

    @XmlElement
    private final int quantity;

    /**
     * This constructor provided for JAXB
     */
    private SupplyProductMessage() {
        // The fields start as null, 0 and 0 until the XML sets them.
        this(null, 0, 0);
    }

    public SupplyProductMessage(final String smName, final long barcode, final int quantity) {
        this.smName = smName;
        this.barcode = barcode;
        this.quantity = quantity;
    }

    public String getSmName() {
        return smName;
    }

    public long getBarcode() {
        return barcode;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * This returns true for every instance, so every supply message counts as durable.
     */
    @Override
    public boolean isDurable() {
        return true;
    }

    @Override
    public Transaction getTransaction(SP sp, TransactionContext ctx) {
        // Each call builds a new transaction around this same message and the given supplier and
        // context.
        return new SupplyProductTransaction(sp, this, ctx);
    }

    @Override
    public String toString() {
        // For example, new SupplyProductMessage("SM1", 42, 5) prints "Supply 5 of 42 to SM1".
        return "Supply " + quantity + " of " + barcode + " to " + smName;
    }
}
