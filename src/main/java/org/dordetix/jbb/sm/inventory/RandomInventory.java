/*
 * Keeps items in a ConcurrentHashMap. computeIfAbsent creates a new barcode's item atomically, so
 * concurrent moveIn calls on the same new barcode share one item.
 */
package org.dordetix.jbb.sm.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Inventory on a concurrent hash map: lookups take no lock at all.
 */
class RandomInventory extends AbstractInventory {
    private static final long serialVersionUID = -4360390046716713868L;

    private final ConcurrentMap<Long, InventoryItem> items = new ConcurrentHashMap<>();

    @Override
    protected InventoryItem find(long barcode) {
        return items.get(barcode);
    }

    @Override
    protected InventoryItem findOrCreate(long barcode) {
        return items.computeIfAbsent(barcode, b -> new InventoryItem());
    }

    @Override
    public List<Long> toList() {
        // A key added while the keys are being copied may or may not appear, because the map's
        // iterators are weakly consistent.
        return new ArrayList<>(items.keySet());
    }

    @Override
    public int size() {
        return items.size();
    }
}
