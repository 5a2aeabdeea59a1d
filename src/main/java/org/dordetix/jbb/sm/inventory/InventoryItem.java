package org.dordetix.jbb.sm.inventory;

import java.io.Serializable;

import org.dordetix.jbb.sm.discount.Discount;

/**
 * Stock of one barcode: the quantity on hand, the part of it reserved for sales under way, the
 * quantity ordered from suppliers and not yet delivered, and the discount in force. All methods
 * lock the item, so one barcode changes atomically while others change in parallel.
 */
class InventoryItem implements Serializable {
    private static final long serialVersionUID = -1546287934151740327L;

    private int quantity;
    private int reserved;
    private int inFlight;
    private Discount discount;

    /**
     * Always answers qty, since moving in is never refused.
     */
    synchronized int moveIn(int qty) {
        quantity += qty;
        return qty;
    }

    /**
     * Reserves all of qty or nothing.
     */
    synchronized int reserve(int qty) {
        // Only unreserved units can be reserved. With quantity 10 and reserved 7, reserve(5)
        // answers 0 and reserve(3) answers 3.
        if (quantity - reserved < qty) {
            return 0;
        }
        reserved += qty;
        return qty;
    }

    /**
     * Gives back at most what is reserved.
     */
    synchronized int unreserve(int qty) {
        // Clamped, so unreserving more than is reserved only brings reserved down to 0.
        int n = Math.min(qty, reserved);
        reserved -= n;
        return n;
    }

    /**
     * Takes out only units reserved before: all of qty or nothing.
     */
    synchronized int moveOut(int qty) {
        // Units must be reserved first. Moving out lowers both counters, so the free units
        // (quantity - reserved) stay the same.
        if (reserved < qty) {
            return 0;
        }
        reserved -= qty;
        quantity -= qty;
        return qty;
    }

    synchronized int getQuantity() {
        return quantity;
    }

    /**
     * delta may be negative. Answers the running total after the change.
     */
    synchronized int updateInFlight(int delta) {
        inFlight += delta;
        return inFlight;
    }

    synchronized int getInFlight() {
        return inFlight;
    }

    synchronized void setDiscount(Discount d) {
        discount = d;
    }

    /**
     * Clears the discount only if d is the one in force.
     */
    synchronized void clearDiscount(Discount d) {
        // Compares by identity, so once another discount has replaced d, clearing d leaves that
        // other one in force.
        if (discount == d) {
            discount = null;
        }
    }

    synchronized Discount getDiscount() {
        return discount;
    }
}
