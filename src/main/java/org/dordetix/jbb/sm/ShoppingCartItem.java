package org.dordetix.jbb.sm;

import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.sm.discount.Discount;

/**
 * One line of a shopping cart: a quantity of one product, with the discount that applies to it, if
 * any.
 */
public class ShoppingCartItem {

    private final long barcode;
    private final int quantity;
    private final Product product;
    private final Discount discount;

    /**
     * No argument is checked; discount is null when none applies.
     */
    public ShoppingCartItem(long barcode, int quantity, Product product, Discount discount) {
        this.barcode = barcode;
        this.quantity = quantity;
        this.product = product;
        this.discount = discount;
    }

    public long getBarcode() {
        return barcode;
    }

    public int getQuantity() {
        return quantity;
    }

    public Product getProduct() {
        return product;
    }

    public Discount getDiscount() {
        return discount;
    }

    @Override
    public String toString() {
        // The product is left out of the text; barcode identifies it.
        return "ShoppingCartItem{barcode=" + barcode + ", quantity=" + quantity + ", discount=" + discount + "}";
    }
}
