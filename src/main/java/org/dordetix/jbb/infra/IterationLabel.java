package org.dordetix.jbb.infra;

/**
 * List of control reasons for a particular injection iteration.
 */
public enum IterationLabel {

    /**
     * Default label of a fresh IterationParams.
     */
    TRANSITION,
    WARMUP,
    HIGH_BOUND_IR,
    MAX_IR,
    RT_CURVE,
    VALIDATION,
    LOAD_LEVELS,
    PROFILE,
    PRESET,
    ;
}
