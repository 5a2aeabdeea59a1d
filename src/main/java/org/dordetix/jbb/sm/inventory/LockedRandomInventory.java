/*
 * Keeps items in a plain HashMap behind one ReentrantReadWriteLock. find, toList and size share
 * the read lock, while findOrCreate takes the write lock only after a read finds nothing. The lock
 * guards only the map: an item, once returned, is changed under its own monitor.
 * PartitionedRandomInventory uses instances of this class as its buckets.
 */
package org.dordetix.jbb.sm.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Inventory on a plain hash map guarded by one read-write lock: lookups share the lock, adding a
 * barcode takes it exclusively.
 */
class LockedRandomInventory extends AbstractInventory {
    private static final long serialVersionUID = 6217365530919290167L;

    private final Map<Long, InventoryItem> items = new HashMap<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    protected InventoryItem find(long barcode) {
        lock.readLock().lock();
        try {
            return items.get(barcode);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected InventoryItem findOrCreate(long barcode) {
        // Trying the read lock first lets lookups of a known barcode, the common case, run
        // alongside each other.
        InventoryItem item = find(barcode);
        if (item != null) {
            return item;
        }
        lock.writeLock().lock();
        try {
            // computeIfAbsent, not put: another thread may have added the barcode between
            // releasing the read lock and taking the write lock, and its item must not be
            // replaced.
            return items.computeIfAbsent(barcode, b -> new InventoryItem());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<Long> toList() {
        lock.readLock().lock();
        try {
            // The keys are copied under the read lock, so the caller can walk the list after the
            // lock is released.
            return new ArrayList<>(items.keySet());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        lock.readLock().lock();
        try {
            return items.size();
        } finally {
            lock.readLock().unlock();
        }
    }
}
