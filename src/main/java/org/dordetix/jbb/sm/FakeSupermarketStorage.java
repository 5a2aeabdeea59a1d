/*
 * Supermarket storage for tests, built by passing fixed collaborators to SupermarketStorageImpl:
 * an inventory from SupermarketUtil, two soft-reference caches, a write-back cache sized 10,
 * factory-made discount and advertisement agents, and a new Advertisements.
 */
package org.dordetix.jbb.sm;

import org.dordetix.jbb.core.cache.BoundedWriteBackCache;
import org.dordetix.jbb.core.cache.SoftReferenceCache;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgentFactory;
import org.dordetix.jbb.sm.advertisement.Advertisements;
import org.dordetix.jbb.sm.discount.DiscountAgentFactory;
import org.dordetix.jbb.sm.storage.SupermarketStorageImpl;

/**
 * Supermarket Storage for tests.
 */
public class FakeSupermarketStorage extends SupermarketStorageImpl {

  private static final long serialVersionUID = 4277613711344038852L;

  public FakeSupermarketStorage() {
    // Argument order must match the superclass constructor; the 10 is the bound passed to
    // BoundedWriteBackCache.
    super(SupermarketUtil.createInventory(), 
          new SoftReferenceCache<>(),
          new SoftReferenceCache<>(),
          new BoundedWriteBackCache<>(10), 
          DiscountAgentFactory.createDiscountAgent(), 
          AdvertisementAgentFactory.createAdvertisementAgent(), 
          new Advertisements());
  }
}
