package org.dordetix.jbb.core.purchase;

/**
 * One product a customer picks for a purchase, with the quantity he wants.
 */
public class PurchaseItem {

    /**
     * Immutable: both values are fixed at construction and are not checked.
     */
    private final long barcode;
    private final int quantity;

    public PurchaseItem(long barcode, int quantity) {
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
        return "PurchaseItem{barcode=" + barcode + ", quantity=" + quantity + "}";
    }
}
