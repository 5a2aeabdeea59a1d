/*
 * Sends each barcode to one bucket by its remainder modulo the bucket count, and delegates find
 * and findOrCreate to that bucket. toList and size walk every bucket in order. The item operations
 * come unchanged from AbstractInventory.
 */
package org.dordetix.jbb.sm.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory striped over buckets, each a {@link LockedRandomInventory} with its own lock, so
 * adding a barcode blocks only the lookups of its bucket.
 */
class PartitionedRandomInventory extends AbstractInventory {
    private static final long serialVersionUID = -8127617050787957458L;

    private final LockedRandomInventory[] buckets;

    PartitionedRandomInventory(int bucketCount) {
        buckets = new LockedRandomInventory[bucketCount];
        for (int i = 0; i < bucketCount; i++) {
            buckets[i] = new LockedRandomInventory();
        }
    }

    private LockedRandomInventory bucket(long barcode) {
        // floorMod keeps the index between 0 and length-1, even for negative barcodes: with 8
        // buckets, barcode -3 goes to bucket 5, where % would give -3. With zero buckets this
        // throws ArithmeticException.
        return buckets[(int) Math.floorMod(barcode, (long) buckets.length)];
    }

    @Override
    protected InventoryItem find(long barcode) {
        return bucket(barcode).find(barcode);
    }

    @Override
    protected InventoryItem findOrCreate(long barcode) {
        return bucket(barcode).findOrCreate(barcode);
    }

    @Override
    public List<Long> toList() {
        // Buckets are read one after another, each under its own lock, so a barcode added during
        // the walk may or may not be counted.
        List<Long> list = new ArrayList<>();
        for (LockedRandomInventory bucket : buckets) {
            list.addAll(bucket.toList());
        }
        return list;
    }

    @Override
    public int size() {
        int size = 0;
        for (LockedRandomInventory bucket : buckets) {
            size += bucket.size();
        }
        return size;
    }
}
