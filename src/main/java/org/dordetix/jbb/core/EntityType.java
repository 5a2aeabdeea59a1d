package org.dordetix.jbb.core;

/**
 * Kinds of business entities that run as batch executors.
 */
public enum EntityType {
    HQ,
    SM,
    SP,
    /**
     * Unlike HQ, SM and SP, these have no naming helpers in Conventions.
     */
    OF,
    DUMMY,
}
