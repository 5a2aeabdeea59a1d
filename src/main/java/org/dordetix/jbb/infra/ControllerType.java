package org.dordetix.jbb.infra;

/**
 * Controller type
 */
public enum ControllerType {
    // explicitly specified controller type
    PRESET,
    // fixed IR with response time evaluation
    FIXED_RT,
    // fixed IR with response time evaluation and load levels
    FIXED_RT_LOADLEVELS,
    // fixed IR with load levels only
    FIXED_LOADLEVELS,
    // HBIR search only
    HBIR,
    // HBIR search with response time evaluation
    HBIR_RT,
    // HBIR search with response time evaluation and load levels
    HBIR_RT_LOADLEVELS
}
