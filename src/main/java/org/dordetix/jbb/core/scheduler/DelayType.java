/*
 * Two modes for how a scheduled task's random delay applies.
 */
package org.dordetix.jbb.core.scheduler;

public enum DelayType {
    RATE, DELAY
}
