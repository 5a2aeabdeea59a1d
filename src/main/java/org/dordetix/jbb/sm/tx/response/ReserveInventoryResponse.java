/*
 * An InventoryResponse subtype with no fields of its own; its type marks a reservation, and the
 * inherited toString prints its class name.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Quantity of a product reserved by another supermarket.
 */
@XmlRootElement
public class ReserveInventoryResponse extends InventoryResponse {
    private static final long serialVersionUID = -2151738061906263301L;

    /**
     * The implicit super() call reaches InventoryResponse's protected constructor, so barcode and
     * quantity start at 0.
     */
    @SuppressWarnings("unused")
    private ReserveInventoryResponse() {
        // JAXB
    }

    public ReserveInventoryResponse(long barcode, int quantity) {
        super(barcode, quantity);
    }
}
