/*
 * Supplies the current time in milliseconds as a long.
 */
package org.dordetix.jbb.core.time;

public interface Clock {
    public long getTimeMsec();
}
