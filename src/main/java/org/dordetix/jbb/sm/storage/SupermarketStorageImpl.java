/*
 * Holds one supermarket's inventory, its two soft caches, the write-back profile cache, the
 * discount and advertisement agents, the running advertisements and a receipt counter. The getters
 * return these parts by reference. The no-argument constructor builds the parts from configuration
 * and factories; the other constructor takes them ready made. The measurement and snapshot hooks
 * do nothing, so the only state this class changes itself is the receipt counter.
 */
package org.dordetix.jbb.sm.storage;

import java.util.concurrent.atomic.AtomicLong;

import org.dordetix.jbb.core.cache.BoundedWriteBackCache;
import org.dordetix.jbb.core.cache.SoftReferenceCache;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.sm.SupermarketUtil;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgent;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgentFactory;
import org.dordetix.jbb.sm.advertisement.Advertisements;
import org.dordetix.jbb.sm.discount.DiscountAgent;
import org.dordetix.jbb.sm.discount.DiscountAgentFactory;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Supermarket storage in memory. Everything but the soft caches survives a snapshot.
 */
public class SupermarketStorageImpl implements SupermarketStorage {
    private static final long serialVersionUID = -5326458093346806219L;

    private final Inventory inventory;
    private final SoftReferenceCache<Long, Product> productCache;
    private final SoftReferenceCache<Long, String> customerHQCache;
    private final BoundedWriteBackCache<Long, CustomerProfile> customerProfileCache;
    private final DiscountAgent discountAgent;
    private final AdvertisementAgent advertisementAgent;
    private final Advertisements advertisements;
    /**
     * The counter starts at zero, so the first call to getNextReceiptId returns 1.
     */
    private final AtomicLong receiptSequence = new AtomicLong();

    /**
     * Starting storage: the generated stock, empty caches and the configured agents. The profile
     * cache holds the configured percentage of all customers.
     */
    public SupermarketStorageImpl() {
        // The cache size is customer count times percentage divided by 100, worked in long
        // arithmetic so a large product does not overflow int. For example, 100000 customers at 5
        // give 500000 / 100 = 5000 entries. Math.max keeps at least one entry when integer
        // division rounds to zero, as with 10 customers at 5: 50 / 100 = 0, so the size is 1.
        this(SupermarketUtil.createInventory(),
                new SoftReferenceCache<>(),
                new SoftReferenceCache<>(),
                new BoundedWriteBackCache<>(Math.max(1, (int) ((long) JbbProperties.getInstance().getCustomerCount()
                        * JbbProperties.getInstance().getCustomerCacheSize() / 100))),
                DiscountAgentFactory.createDiscountAgent(),
                AdvertisementAgentFactory.createAdvertisementAgent(),
                new Advertisements());
    }

    /**
     * Stores each part as given, with no null checks; the receipt counter still starts at zero.
     */
    public SupermarketStorageImpl(Inventory inventory,
            SoftReferenceCache<Long, Product> productCache,
            SoftReferenceCache<Long, String> customerHQCache,
            BoundedWriteBackCache<Long, CustomerProfile> customerProfileCache,
            DiscountAgent discountAgent,
            AdvertisementAgent advertisementAgent,
            Advertisements advertisements) {
        this.inventory = inventory;
        this.productCache = productCache;
        this.customerHQCache = customerHQCache;
        this.customerProfileCache = customerProfileCache;
        this.discountAgent = discountAgent;
        this.advertisementAgent = advertisementAgent;
        this.advertisements = advertisements;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public SoftReferenceCache<Long, Product> getProductCache() {
        return productCache;
    }

    @Override
    public SoftReferenceCache<Long, String> getCustomerHQCache() {
        return customerHQCache;
    }

    @Override
    public BoundedWriteBackCache<Long, CustomerProfile> getCustomerProfileCache() {
        return customerProfileCache;
    }

    @Override
    public DiscountAgent getDiscountAgent() {
        return discountAgent;
    }

    @Override
    public AdvertisementAgent getAdvertisementAgent() {
        return advertisementAgent;
    }

    @Override
    public Advertisements getAdvertisements() {
        return advertisements;
    }

    @Override
    public long getNextReceiptId() {
        // incrementAndGet hands each caller a distinct id, even when purchases run in parallel,
        // and ids rise 1, 2, 3 and onward within this storage.
        return receiptSequence.incrementAndGet();
    }

    @Override
    public void instrument(Probe probe) {
        // the SM records its caches itself; nothing of the storage is read by a report
    }

    @Override
    public void sample() {
        // nothing to sample
    }

    @Override
    public void preSnapshot() {
        // nothing to flush: the profile cache is saved with the storage
    }

    @Override
    public void postSnapshot() {
        // nothing to resume
    }

    @Override
    public void postRecover() {
        // the soft caches rebuild themselves empty on deserialization
    }
}
