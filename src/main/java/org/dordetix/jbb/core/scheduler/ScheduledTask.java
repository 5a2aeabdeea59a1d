/*
 * Supplies the Runnable a Scheduler runs, plus a cleanup hook.
 */
package org.dordetix.jbb.core.scheduler;

public interface ScheduledTask {

    Runnable getRunTask();

    void cleanup();

}
