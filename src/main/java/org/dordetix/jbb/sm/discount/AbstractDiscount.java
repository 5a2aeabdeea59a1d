package org.dordetix.jbb.sm.discount;

import java.io.Serializable;

/**
 * Base of the discounts; two discounts are equal when they are of the same kind and for the same
 * barcode.
 */
public abstract class AbstractDiscount implements Discount, Serializable {

    private static final long serialVersionUID = -2474315962213766593L;

    private final long barcode;

    protected AbstractDiscount(long barcode) {
        this.barcode = barcode;
    }

    @Override
    public long getBarcode() {
        return barcode;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class, not instanceof, so different kinds of discount on one barcode stay
        // distinct.
        return o != null && o.getClass() == getClass() && barcode == ((AbstractDiscount) o).barcode;
    }

    @Override
    public int hashCode() {
        // Barcode alone: different kinds on one barcode share a hash but stay unequal.
        return Long.hashCode(barcode);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{barcode=" + barcode + "}";
    }
}
