package org.dordetix.jbb.sm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.sm.discount.Discount;

/**
 * The items one customer collects during a purchase. A barcode may be added more than once; each
 * add makes its own item.
 */
public class ShoppingCart implements Iterable<ShoppingCartItem> {

    private final long customerId;
    private final List<ShoppingCartItem> items = new ArrayList<>();

    public ShoppingCart(long customerId) {
        this.customerId = customerId;
    }

    /**
     * Every call appends a new item, even for a barcode already in the cart; getQuantity sums over
     * the items.
     */
    public void add(long barcode, int quantity, Product product, Discount discount) {
        items.add(new ShoppingCartItem(barcode, quantity, product, discount));
    }

    /**
     * @return the number of items, not of distinct barcodes
     */
    public int size() {
        return items.size();
    }

    /**
     * @return the quantity of this barcode over all items
     */
    public long getQuantity(long barcode) {
        // Summed as a long, so many int quantities of one barcode do not wrap at the int limit. An
        // absent barcode gives 0.
        long quantity = 0;
        for (ShoppingCartItem item : items) {
            if (item.getBarcode() == barcode) {
                quantity += item.getQuantity();
            }
        }
        return quantity;
    }

    @Override
    public Iterator<ShoppingCartItem> iterator() {
        // Iterates the cart's own list: adding during iteration makes it fail with
        // ConcurrentModificationException.
        return items.iterator();
    }

    @Override
    public String toString() {
        return "ShoppingCart{customer=" + customerId + ", items=" + items + "}";
    }
}
