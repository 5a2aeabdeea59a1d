package org.dordetix.jbb.hq.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.sm.coupon.Coupon;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.coupon.SpecificCoupon;

/**
 * What a supermarket knows about a customer's shopping: the coupons he holds and the products
 * advertised to him. Coupons are kept in expiration order, so polling hands out the one that
 * expires first; expired coupons stay until removeExpiredCoupons drops them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomerProfile implements Serializable {

    private static final long serialVersionUID = -5014617620587123931L;

    /**
     * Kept sorted by insert; pollGenericCoupon relies on the head being first in that order.
     */
    @XmlElement(name = "genericCoupon")
    private final List<GenericCoupon> genericCoupons;

    @XmlElement(name = "specificCoupon")
    private final List<SpecificCoupon> specificCoupons;

    @XmlElement(name = "advertisement")
    private final Set<Long> advertisements;

    /**
     * Every profile starts empty; Storage.getProfile creates one on first use.
     */
    public CustomerProfile() {
        genericCoupons = new ArrayList<>();
        specificCoupons = new ArrayList<>();
        // A set, so advertising the same barcode twice keeps one entry.
        advertisements = new HashSet<>();
    }

    public synchronized void addAdvertisement(long barcode) {
        advertisements.add(barcode);
    }

    public synchronized Collection<Long> getAdvertisementBarcodes() {
        // A copy, so callers can iterate without holding this profile's lock.
        return new ArrayList<>(advertisements);
    }

    public synchronized void addGenericCoupon(GenericCoupon coupon) {
        insert(genericCoupons, coupon);
    }

    /**
     * @return the generic coupon that expires first, expired or not, or null if there is none
     */
    public synchronized GenericCoupon pollGenericCoupon() {
        // The head is the first in sort order; ArrayList.remove(0) shifts the rest.
        return genericCoupons.isEmpty() ? null : genericCoupons.remove(0);
    }

    public synchronized void addSpecificCoupon(SpecificCoupon coupon) {
        insert(specificCoupons, coupon);
    }

    /**
     * Adds coupons issued for the barcode.
     */
    public synchronized void addSpecificCoupons(long barcode, Collection<SpecificCoupon> coupons) {
        // Each coupon goes in through insert to keep the order; an empty collection changes
        // nothing.
        for (SpecificCoupon coupon : coupons) {
            insert(specificCoupons, coupon);
        }
    }

    /**
     * @return the coupon for this barcode that expires first, expired or not, or null if there is
     *         none
     */
    public synchronized SpecificCoupon pollSpecificCoupon(long barcode) {
        // The list is sorted, so the first match is the earliest in order for this barcode.
        for (Iterator<SpecificCoupon> it = specificCoupons.iterator(); it.hasNext();) {
            SpecificCoupon coupon = it.next();
            if (coupon.getBarcode() == barcode) {
                it.remove();
                return coupon;
            }
        }
        return null;
    }

    public synchronized Set<Long> getBarcodesForSpecificCoupons() {
        // A new set on each call, so changing it does not touch the profile.
        Set<Long> barcodes = new HashSet<>();
        for (SpecificCoupon coupon : specificCoupons) {
            barcodes.add(coupon.getBarcode());
        }
        return barcodes;
    }

    public synchronized void removeExpiredCoupons() {
        // EmptyProbe discards the counts.
        removeExpiredCoupons(new EmptyProbe());
    }

    /**
     * Drops the expired coupons and counts them as coupon.genericExpired and
     * coupon.specificExpired.
     */
    public synchronized void removeExpiredCoupons(Probe probe) {
        // Uses one instant for both lists, so generic and specific coupons are judged against the
        // same time.
        Date now = new Date();
        int generic = genericCoupons.size();
        int specific = specificCoupons.size();
        genericCoupons.removeIf(c -> c.isExpired(now));
        specificCoupons.removeIf(c -> c.isExpired(now));
        // The size before minus the size after is the number removed.
        probe.add("coupon.genericExpired", generic - genericCoupons.size());
        probe.add("coupon.specificExpired", specific - specificCoupons.size());
    }

    private static <C extends Coupon> void insert(List<C> coupons, C coupon) {
        // binarySearch needs the list sorted, which holds because every coupon enters through
        // here. With coupons sorting as 1, 3 and 5, a new 4 yields -3 and goes in at index 2.
        int pos = Collections.binarySearch(coupons, coupon);
        // On a match, the new coupon goes just after the equal one found. With several equal
        // coupons, that need not be after all of them.
        coupons.add(pos < 0 ? -pos - 1 : pos + 1, coupon);
    }

    @Override
    public synchronized boolean equals(Object o) {
        // The coupon lists are compared in order, and the advertisements as a set.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public synchronized int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public synchronized String toString() {
        return "CustomerProfile{genericCoupons=" + genericCoupons + ", specificCoupons=" + specificCoupons
                + ", advertisements=" + advertisements + "}";
    }
}
