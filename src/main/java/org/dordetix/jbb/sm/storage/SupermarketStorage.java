package org.dordetix.jbb.sm.storage;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.cache.BoundedWriteBackCache;
import org.dordetix.jbb.core.cache.SoftReferenceCache;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.infra.snapshot.Snapshottable;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgent;
import org.dordetix.jbb.sm.advertisement.Advertisements;
import org.dordetix.jbb.sm.discount.DiscountAgent;
import org.dordetix.jbb.sm.inventory.Inventory;

/**
 * All state of one supermarket: the inventory, the caches of HQ data and the discount and
 * advertisement agents. It is what a snapshot of the SM saves.
 */
public interface SupermarketStorage extends Snapshottable, Measurable {

    /**
     * The stock of this supermarket; purchases reserve and move out from it.
     */
    Inventory getInventory();

    /**
     * Products resolved from the HQ, by barcode.
     */
    SoftReferenceCache<Long, Product> getProductCache();

    /**
     * Name of the HQ each customer belongs to, by customer id.
     */
    SoftReferenceCache<Long, String> getCustomerHQCache();

    /**
     * Customer profiles; an evicted profile must be written back to the customer's HQ.
     */
    BoundedWriteBackCache<Long, CustomerProfile> getCustomerProfileCache();

    /**
     * Part of the supermarket's state, so a snapshot of the storage saves it.
     */
    DiscountAgent getDiscountAgent();

    /**
     * Part of the supermarket's state, so a snapshot of the storage saves it.
     */
    AdvertisementAgent getAdvertisementAgent();

    /**
     * The advertisements running in this supermarket.
     */
    Advertisements getAdvertisements();

    /**
     * Next number of the receipt sequence of this supermarket.
     */
    long getNextReceiptId();
}
