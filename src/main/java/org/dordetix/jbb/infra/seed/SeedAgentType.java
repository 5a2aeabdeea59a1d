package org.dordetix.jbb.infra.seed;

/**
 * Each constant needs a case in SeedAgentFactory or that factory throws.
 */
public enum SeedAgentType {
    /**
     * Incremental load seeding is disabled
     */
    NONE,
    /**
     * Naive incremental load seeding - linear growth
     */
    NAIVE,
    /**
     * Naive incremental load seeding - step growth
     */
    NAIVE_STEP
}
