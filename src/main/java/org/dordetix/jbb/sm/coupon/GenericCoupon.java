package org.dordetix.jbb.sm.coupon;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A coupon that applies to a whole purchase.
 */
@XmlRootElement
public class GenericCoupon extends AbstractCoupon {

    private static final long serialVersionUID = 4398702135011232947L;

    /**
     * For JAXB only; it leaves expiration and percent at 0.
     */
    private GenericCoupon() {
        // JAXB
    }

    public GenericCoupon(Date expiration, int percent) {
        super(expiration, percent);
    }
}
