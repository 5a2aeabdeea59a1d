/*
 * A comparable, serializable coupon exposing its expiration date, an expiry check against a given
 * date, a percent and a multiplier.
 */
package org.dordetix.jbb.sm.coupon;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public interface Coupon extends Comparable<Coupon>, Serializable{
    public Date getExpirationDate();

    public boolean isExpired(Date date);

    public int getPercent();

    public BigDecimal getMultiplier();
}
