package org.dordetix.jbb.core;

/**
 * How statistics are reset: STATIC for the whole run, DYNAMIC for the current interval.
 */
public enum ResetMode {
    /**
     * Reordering these constants changes their ordinals and their natural ordering.
     */
    STATIC,
    DYNAMIC,
}
