/*
 * Adds to the common coupon data the barcode of the one product it applies to.
 */
package org.dordetix.jbb.sm.coupon;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A coupon that applies to one product only.
 */
@XmlRootElement
public class SpecificCoupon extends AbstractCoupon {

    private static final long serialVersionUID = -7446307396536066613L;

    /**
     * Included by the inherited reflective equals and hashCode, so coupons for different barcodes
     * differ.
     */
    private long barcode;

    private SpecificCoupon() {
        // JAXB
    }

    public SpecificCoupon(long barcode, Date expiration, int percent) {
        super(expiration, percent);
        this.barcode = barcode;
    }

    public long getBarcode() {
        return barcode;
    }

    @Override
    public String toString() {
        return "SpecificCoupon{barcode=" + barcode + ", " + super.toString() + "}";
    }
}
