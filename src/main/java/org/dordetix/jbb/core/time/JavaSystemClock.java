/*
 * Clock backed by System.currentTimeMillis, giving wall-clock milliseconds since the epoch.
 */
package org.dordetix.jbb.core.time;

public class JavaSystemClock implements Clock {

    @Override
    public long getTimeMsec() {
        return System.currentTimeMillis();
    }

}
