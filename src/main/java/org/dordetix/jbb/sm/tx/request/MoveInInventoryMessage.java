package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.MoveInInventoryTransaction;

/**
 * Puts a quantity of a product into the stock of a supermarket, which reports it to its HQ.
 * Durable: stock must not be lost on the way.
 */
@XmlRootElement
public class MoveInInventoryMessage extends AbstractMessage {
    private static final long serialVersionUID = -8867214012366227035L;

    @XmlElement
    private final long barcode;

    @XmlElement
    private final int quantity;

    /**
     * For deserialization only. The 0 and 0 it sets are just defaults for that path.
     */
    @SuppressWarnings("unused")
    private MoveInInventoryMessage() {
        this(0L, 0);
    }

    public MoveInInventoryMessage(long barcode, int quantity) {
        this.barcode = barcode;
        this.quantity = quantity;
    }

    public long getBarcode() {
        return barcode;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Durable so the stock is not lost in delivery. MoveInInventoryTransaction puts it into the
     * inventory and reports it.
     */
    @Override
    public boolean isDurable() {
        return true;
    }

    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new MoveInInventoryTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "MoveIn barcode=" + barcode + ", quantity=" + quantity;
    }
}
