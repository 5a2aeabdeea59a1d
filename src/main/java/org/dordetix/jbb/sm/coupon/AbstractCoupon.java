package org.dordetix.jbb.sm.coupon;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Common part of the coupons: a percentage off that is valid until the expiration time. Coupons
 * order by expiration, the soonest first.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractCoupon implements Coupon {

    private static final long serialVersionUID = -1838461508592233165L;

    /**
     * Milliseconds since the epoch; kept as a number so every transport keeps it exactly.
     */
    private long expiration;

    private int percent;

    protected AbstractCoupon() {
        // JAXB
    }

    protected AbstractCoupon(Date expiration, int percent) {
        // A null expiration throws NullPointerException.
        this.expiration = expiration.getTime();
        this.percent = percent;
    }

    @Override
    public Date getExpirationDate() {
        return new Date(expiration);
    }

    @Override
    public boolean isExpired(Date date) {
        // Strictly less: a coupon is still valid at its exact expiration millisecond.
        return expiration < date.getTime();
    }

    @Override
    public int getPercent() {
        return percent;
    }

    /**
     * The share of the price still to pay, e.g. 0.95 for a 5 percent coupon.
     */
    @Override
    public BigDecimal getMultiplier() {
        // Unscaled value with scale 2: 20 percent gives 80 as 0.80, 100 percent gives 0.00, and
        // above 100 the result is negative.
        return BigDecimal.valueOf(100 - percent, 2);
    }

    @Override
    public int compareTo(Coupon o) {
        // Works with any Coupon through its expiration date. Coupons with the same expiration
        // compare as 0 even when their percents differ, so a sorted set keeps only one of them.
        return Long.compare(expiration, o.getExpirationDate().getTime());
    }

    @Override
    public boolean equals(Object o) {
        // Compares expiration, percent and subclass fields such as barcode.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{percent=" + percent + ", expiration=" + getExpirationDate() + "}";
    }
}
