package org.dordetix.jbb.sm.inventory;

import java.util.List;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.sm.discount.Discount;

/**
 * A collection of barcodes and quantities.
 */
public interface Inventory extends Measurable {

    /**
     * Adds some items to the inventory.
     * @param b Barcode of the items to add.
     * @param qty Quantity of the items to add.
     * @return The quantity added.
     */
    public int moveIn(long b, int qty);

    /**
     * Reserves a quantity of items for sale.
     * @param b Barcode of the items to reserve.
     * @param qty Quantity of the items to reserve.
     * @return The quantity reserved, or 0 if not enough are in inventory.
     */
    public int reserve(long b, int qty);

    /**
     * Unreserves a quantity of items.
     * @param b Barcode of the items to unreserve.
     * @param qty Quantity of the items to unreserve.
     * @return The quantity unreserved.
     */
    public int unreserve(long b, int qty);

    /**
     * Reduces inventory quantity by specified quantity.
     *
     * @param barcode Barcode of the sold item.
     * @param qty Quantity of items to reduce.
     * @return The amount moved out, typically qty, but maybe 0
     */
    public int moveOut(long barcode, int qty);

    /**
     * A list of all barcodes in this inventory.
     */
    public List<Long> toList();

    /**
     * Amount of unique products in this inventory.
     */
    public int size();

    /**
     * Quantity of a specific item in this inventory.
     */
    public int getQuantity(long barcode);

    /**
     * Sets a discount on this Inventory.
     * If a discount is already set it will be overwritten.
     */
    public void setDiscount(Discount discount);

    /**
     * Clears a discount from this Inventory.
     */
    public void clearDiscount(Discount d);

    /**
     * Retrieves the discount for a specific barcode.
     */
    public Discount getDiscount(long barcode);

    /**
     * updates the amount of quantity of a product in the replenishes
     * It could be negative.
     */
    public int updateReplenishInFlightQuantity(long barcode, int quantity);

    /**
     * gets the replenish in flight quantity
     */
    public int getReplenishInFlightQuantity(long barcode);
}
