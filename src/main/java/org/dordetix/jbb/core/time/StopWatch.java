/*
 * Declares a timer that can be reset, started and stopped, reporting elapsed time in nanoseconds
 * or milliseconds.
 */
package org.dordetix.jbb.core.time;

public interface StopWatch {
    public void reset();
    public void start();
    public void stop();
    public long getElapsedNsecs();
    public long getElapsedMsecs();
}
