/*
 * A discount for one barcode that only passes that barcode to the AbstractDiscount constructor.
 */
package org.dordetix.jbb.sm.discount;

public class  BOGODiscount extends AbstractDiscount {
    private static final long serialVersionUID = 80780068259894860L;

    public BOGODiscount(long barcode) {
        super(barcode);
    }
}
