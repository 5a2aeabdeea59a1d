package org.dordetix.jbb.sm.inventory;

/**
 * Types of Inventory (some are test versions).
 */
public enum InventoryType {
    /**
     * Inventory implementations, each exercised by the nested compliance tests below.
     */
    RANDOM,
    PARTITIONED_RANDOM,
    LOCKED_RANDOM,
}
