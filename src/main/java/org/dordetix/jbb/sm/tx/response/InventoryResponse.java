/*
 * The common base for answers about a barcode and a quantity, both written as XML elements.
 * Subclasses such as ReserveInventoryResponse add no fields; only their type tells them apart.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Quantity of a product that an inventory operation of another supermarket acted on.
 */
@XmlRootElement
public class InventoryResponse extends AbstractResponse {
    private static final long serialVersionUID = 2398560132476305766L;

    @XmlElement
    private final long barcode;

    @XmlElement
    private final int quantity;

    /**
     * Protected so that the subclasses' private no-argument constructors can chain to it through
     * their implicit super() call; both values start at 0.
     */
    protected InventoryResponse() {
        // JAXB
        this(0L, 0);
    }

    public InventoryResponse(long barcode, int quantity) {
        this.barcode = barcode;
        this.quantity = quantity;
    }

    public long getBarcode() {
        return barcode;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        // The runtime class name lets each subclass print its own name: new
        // ReserveInventoryResponse(42, 3) gives "ReserveInventoryResponse: barcode=42,
        // quantity=3".
        return getClass().getSimpleName() + ": barcode=" + barcode + ", quantity=" + quantity;
    }
}
