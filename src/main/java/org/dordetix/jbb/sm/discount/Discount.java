/*
 * A discount identified only by the barcode it reports.
 */
package org.dordetix.jbb.sm.discount;

public interface Discount {
    public long getBarcode();
}
