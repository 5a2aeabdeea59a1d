package org.dordetix.jbb.sm.inventory;

import java.io.Serializable;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.sm.discount.Discount;

/**
 * Inventory operations on top of a barcode to {@link InventoryItem} lookup; subclasses differ only
 * in how they store and lock that lookup. Only moveIn adds a barcode: reserve, unreserve, moveOut,
 * setDiscount and updateReplenishInFlightQuantity reject unknown barcodes with
 * IllegalStateException, while lookups answer 0 or null and clearDiscount does nothing. moveIn,
 * reserve, unreserve and moveOut reject negative quantities with IllegalArgumentException.
 */
abstract class AbstractInventory implements Inventory, Serializable {
    private static final long serialVersionUID = 3373451906768359021L;

    /**
     * The item of the barcode, or null if it is not in the inventory.
     */
    protected abstract InventoryItem find(long barcode);

    /**
     * The item of the barcode, added empty if it is not in the inventory yet.
     */
    protected abstract InventoryItem findOrCreate(long barcode);

    /**
     * The lookup for operations that need an existing barcode. An unknown barcode is an error
     * here, not an empty item.
     */
    private InventoryItem get(long barcode) {
        InventoryItem item = find(barcode);
        if (item == null) {
            throw new IllegalStateException("Barcode " + barcode + " is not in the inventory");
        }
        return item;
    }

    /**
     * Zero passes. moveIn(b, 0) still adds an empty item for an unknown barcode.
     */
    private static void checkQuantity(int qty) {
        if (qty < 0) {
            throw new IllegalArgumentException("Negative quantity " + qty);
        }
    }

    /**
     * The only operation that adds a barcode. It answers qty, since moving in never falls short.
     */
    @Override
    public int moveIn(long b, int qty) {
        checkQuantity(qty);
        return findOrCreate(b).moveIn(qty);
    }

    @Override
    public int reserve(long b, int qty) {
        checkQuantity(qty);
        return get(b).reserve(qty);
    }

    @Override
    public int unreserve(long b, int qty) {
        checkQuantity(qty);
        return get(b).unreserve(qty);
    }

    @Override
    public int moveOut(long barcode, int qty) {
        checkQuantity(qty);
        return get(barcode).moveOut(qty);
    }

    /**
     * Answers 0 for an unknown barcode, so callers cannot tell it apart from a stocked-out one.
     */
    @Override
    public int getQuantity(long barcode) {
        InventoryItem item = find(barcode);
        return item == null ? 0 : item.getQuantity();
    }

    @Override
    public void setDiscount(Discount discount) {
        get(discount.getBarcode()).setDiscount(discount);
    }

    /**
     * Unlike setDiscount, an unknown barcode is ignored rather than rejected.
     */
    @Override
    public void clearDiscount(Discount d) {
        InventoryItem item = find(d.getBarcode());
        if (item != null) {
            item.clearDiscount(d);
        }
    }

    @Override
    public Discount getDiscount(long barcode) {
        InventoryItem item = find(barcode);
        return item == null ? null : item.getDiscount();
    }

    /**
     * Not range-checked: the delta may be negative to take back delivered units. Answers the new
     * in-flight total, not the delta.
     */
    @Override
    public int updateReplenishInFlightQuantity(long barcode, int quantity) {
        return get(barcode).updateInFlight(quantity);
    }

    @Override
    public int getReplenishInFlightQuantity(long barcode) {
        InventoryItem item = find(barcode);
        return item == null ? 0 : item.getInFlight();
    }

    @Override
    public void instrument(Probe probe) {
        // nothing of the inventory is read by a report
    }

    @Override
    public void sample() {
        // nothing to sample
    }
}
