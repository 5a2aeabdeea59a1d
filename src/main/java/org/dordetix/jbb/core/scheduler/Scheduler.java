/*
 * Registers tasks to run after delays drawn from a SpecRandom, and enables, disables or removes
 * them.
 */
package org.dordetix.jbb.core.scheduler;

import org.dordetix.jbb.util.random.SpecRandom;

public interface Scheduler {

    void register(ScheduledTask task, SpecRandom randomDelay, DelayType delayType);

    void remove(ScheduledTask task);

    void shutdown();

    void enable(ScheduledTask task);

    void disable(ScheduledTask task);

    void zap();
}
