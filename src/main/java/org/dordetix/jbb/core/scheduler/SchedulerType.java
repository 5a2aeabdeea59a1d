/*
 * Five scheduler variants, selected by these constant names.
 */
package org.dordetix.jbb.core.scheduler;

public enum SchedulerType {
    SELF_RESUBMIT, SELF_RESUBMIT_QUEUED, LOOP_TIMER_QUEUED, PLL, SINGLE_LOOP_TIMER
}
