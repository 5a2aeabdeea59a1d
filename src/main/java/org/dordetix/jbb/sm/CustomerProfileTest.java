/*
 * Checks CustomerProfile's handling of advertisement barcodes, generic coupons and specific
 * coupons. Each test starts from a fresh profile and compares what is read back with what was
 * added. The coupon tests pair a coupon expiring at the epoch with one expiring 100 seconds from
 * now. They check both plain polling and polling after removeExpiredCoupons.
 */
package org.dordetix.jbb.sm;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.coupon.SpecificCoupon;

/**
 * Test class for CustomerProfile(generic and specific coupons)
 */
@ComplianceTest
public class CustomerProfileTest {

  @Test
  public void testAdvertisement() {
    CustomerProfile profile = new CustomerProfile();
    Set<Long> expected = new HashSet<Long>();
    expected.add(123123L);
    expected.add(354151L);
    expected.add(136161L);
    for (Long barcode : expected) {
      profile.addAdvertisement(barcode);
    }
    Set<Long> actual = new HashSet<Long>(profile.getAdvertisementBarcodes());
    Assert.assertEquals(expected, actual);

  }

  @Test
  public void testGenericCoupons() {
    CustomerProfile profile = new CustomerProfile();
    // new Date(0) is the epoch, so this coupon is long expired; the fresh coupon expires 100000
    // ms, or 100 s, after the test starts.
    GenericCoupon outdatedCoupon = new GenericCoupon(new Date(0), 125);
    GenericCoupon freshCoupon = new GenericCoupon(new Date(System.currentTimeMillis() + 100000), 12);

    profile.addGenericCoupon(outdatedCoupon);
    profile.addGenericCoupon(freshCoupon);
    // These assertions expect polling to return coupons in insertion order and not to skip expired
    // ones by itself.
    Assert.assertEquals(outdatedCoupon, profile.pollGenericCoupon());
    Assert.assertEquals(freshCoupon, profile.pollGenericCoupon());
    Assert.assertNull(profile.pollGenericCoupon());

    profile.addGenericCoupon(outdatedCoupon);
    profile.addGenericCoupon(freshCoupon);
    // After this call only the epoch-dated coupon should be gone, so the fresh coupon is the
    // single remaining entry.
    profile.removeExpiredCoupons();
    Assert.assertEquals(freshCoupon, profile.pollGenericCoupon());
    Assert.assertNull(profile.pollGenericCoupon());
  }

  @Test
  public void testSpecificCoupons() {
    CustomerProfile profile = new CustomerProfile();
    long barcode = 123;
    SpecificCoupon outdatedCoupon = new SpecificCoupon(barcode, new Date(0), 14);
    SpecificCoupon freshCoupon = new SpecificCoupon(barcode, new Date(System.currentTimeMillis() + 100000), 14);

    profile.addSpecificCoupon(outdatedCoupon);
    profile.addSpecificCoupon(freshCoupon);
    Assert.assertEquals(outdatedCoupon, profile.pollSpecificCoupon(barcode));
    Assert.assertEquals(freshCoupon, profile.pollSpecificCoupon(barcode));
    Assert.assertNull(profile.pollGenericCoupon());

    profile.addSpecificCoupon(outdatedCoupon);
    profile.addSpecificCoupon(freshCoupon);
    profile.removeExpiredCoupons();
    Assert.assertEquals(freshCoupon, profile.pollSpecificCoupon(barcode));
    Assert.assertNull(profile.pollGenericCoupon());
  }

  @Test
  public void testSpecificBarcodes() {
    CustomerProfile profile = new CustomerProfile();
    Set<Long> expected = new HashSet<Long>();
    expected.add(123123L);
    expected.add(354151L);
    expected.add(136161L);
    for (Long barcode : expected) {
      // Expiry here is irrelevant because the test reads only the set of barcodes that have
      // specific coupons.
      profile.addSpecificCoupon(new SpecificCoupon(barcode, new Date(), 124));
    }
    Set<Long> actual = new HashSet<Long>(profile.getBarcodesForSpecificCoupons());
    Assert.assertEquals(expected, actual);
  }
}
