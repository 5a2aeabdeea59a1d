/*
 * Callback a Quartz invokes each time it fires.
 */
package org.dordetix.jbb.core.scheduler;

public interface QuartzHandler {
    void fire();
}
