/*
 * Package-private unchecked exception holding the old and new product of a barcode clash; toString
 * renders them as the old product replaced by the new one.
 */
package org.dordetix.jbb.sm.inventory;

import org.dordetix.jbb.hq.entity.Product;

class ProductBarcodeAlreadyInInventory extends InventoryProductException {
    private static final long serialVersionUID = -3979376266908675897L;
    private final Product oldProduct;
    private final Product newProduct;

    ProductBarcodeAlreadyInInventory(Product oldP, Product newP) {
        oldProduct = oldP;
        newProduct = newP;
    }

    public String toString() {
        return oldProduct + " was replaced by " + newProduct;
    }
}
