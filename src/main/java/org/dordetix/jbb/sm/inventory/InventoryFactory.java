/*
 * Builds a new, empty inventory for each type. Only the partitioned one reads configuration,
 * taking its bucket count from the JBB properties at each call.
 */
package org.dordetix.jbb.sm.inventory;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Makes empty inventories of a given type.
 */
public final class InventoryFactory {

    private InventoryFactory() {
    }

    public static Inventory makeInventory(InventoryType type) {
        switch (type) {
        case RANDOM:
            return new RandomInventory();
        case PARTITIONED_RANDOM:
            return new PartitionedRandomInventory(JbbProperties.getInstance().getNumberOfInventoryBuckets());
        case LOCKED_RANDOM:
            return new LockedRandomInventory();
        // Reached by any constant without a case above; a null type fails before this with
        // NullPointerException at the switch.
        default:
            throw new IllegalArgumentException("Unknown inventory type " + type);
        }
    }
}
