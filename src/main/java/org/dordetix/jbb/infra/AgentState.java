/*
 * Eleven named agent phases, declared from NONE to FINISHED with ordinals 0 to 10.
 */
package org.dordetix.jbb.infra;

public enum AgentState {
    NONE,
    INITIALIZING,
    INITIALIZED,
    CALIBRATING,
    CALIBRATED,
    RAMPINGUP,
    RAMPEDUP,
    MEASURING,
    RAMPINGDOWN,
    RAMPEDDOWN,
    FINISHED
}
