package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Quantity of a product moved out by another supermarket.
 */
@XmlRootElement
public class MoveoutInventoryResponse extends InventoryResponse {
    private static final long serialVersionUID = 6611384094740012585L;

    /**
     * Chains implicitly to the protected InventoryResponse constructor, so barcode and quantity
     * start at zero.
     */
    @SuppressWarnings("unused")
    private MoveoutInventoryResponse() {
        // JAXB
    }

    public MoveoutInventoryResponse(long barcode, int quantity) {
        super(barcode, quantity);
    }
}
