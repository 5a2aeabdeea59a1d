/*
 * Issues coupons that expire at the current time plus a random delay and take a random percentage
 * off. Generic and specific coupons have separate percentage bounds. The bounds are read once per
 * factory, and each value comes from ThreadLocalRandom.
 */
package org.dordetix.jbb.sm.coupon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Issues coupons that expire after a random delay and take a random percentage off, both within
 * the configured bounds.
 */
public class CouponFactory {

    private final long minExpiration;
    private final long maxExpiration;
    private final int minGenericPercent;
    private final int maxGenericPercent;
    private final int minSpecificPercent;
    private final int maxSpecificPercent;

    public CouponFactory() {
        JbbProperties props = JbbProperties.getInstance();
        minExpiration = props.getMinCouponExpiration();
        maxExpiration = props.getMaxCouponExpiration();
        minGenericPercent = props.getMinGenericCouponPercent();
        maxGenericPercent = props.getMaxGenericCouponPercent();
        minSpecificPercent = props.getMinSpecificCouponPercent();
        maxSpecificPercent = props.getMaxSpecificCouponPercent();
    }

    public GenericCoupon createGenericCoupon() {
        return new GenericCoupon(nextExpiration(), nextPercent(minGenericPercent, maxGenericPercent));
    }

    /**
     * Each coupon draws its own expiration and percentage; a negative count makes the ArrayList
     * constructor throw.
     */
    public Collection<SpecificCoupon> createSpecificCoupons(long barcode, int count) {
        List<SpecificCoupon> coupons = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            coupons.add(new SpecificCoupon(barcode, nextExpiration(), nextPercent(minSpecificPercent, maxSpecificPercent)));
        }
        return coupons;
    }

    private Date nextExpiration() {
        // The delay is in milliseconds with both bounds inclusive: min 1000 and max 5000 give an
        // expiration 1 to 5 seconds from now.
        return new Date(System.currentTimeMillis() + ThreadLocalRandom.current().nextLong(minExpiration, maxExpiration + 1));
    }

    private static int nextPercent(int min, int max) {
        // Inclusive: min 5 and max 10 give 5 to 10; a max below min makes nextInt throw.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
