/*
 * Holds one immutable, serializable time probe: the controller's elapsed nanos, its wall-clock
 * send and receive millis, and the time server's receive millis. Clock offset estimates and
 * round-trip delay are derived from these fields.
 */
package org.dordetix.jbb.infra;

import java.io.Serializable;

public class TimeData implements Serializable {

    private static final long serialVersionUID = 3827500726857942953L;

    private final long controllerElapsedNanos;
    private final long controllerRequestSentMillis;
    private final long timeSeverRequestReceivedMillis;
    private final long controllerResponseReceivedMillis;

    public TimeData(long controllerElapsedNanos, long controllerRequestSentMillis,
            long timeSeverRequestReceivedMillis, long controllerResponseReceivedMillis) {
        this.controllerElapsedNanos = controllerElapsedNanos;
        this.controllerRequestSentMillis = controllerRequestSentMillis;
        this.timeSeverRequestReceivedMillis = timeSeverRequestReceivedMillis;
        this.controllerResponseReceivedMillis = controllerResponseReceivedMillis;
    }

    public long getControllerEplasedTime() {
        return controllerElapsedNanos;
    }

    public long getControllerTime() {
        return controllerRequestSentMillis;
    }

    public long getTimeServerTime() {
        return timeSeverRequestReceivedMillis;
    }

    /**
     * Ignores transit time, so the network delay to the server is folded into the offset.
     */
    public long getOffset() {
        return timeSeverRequestReceivedMillis - controllerRequestSentMillis;
    }

    /**
     * Compares against the midpoint of send and receive, e.g. sent 1000, received 1040 and server
     * 1530 give 1530 - 1020 = 510, where the plain offset gives 530.
     */
    public long getNTPLikeOffset() {
        return timeSeverRequestReceivedMillis - (controllerRequestSentMillis + controllerResponseReceivedMillis) / 2;
    }

    /**
     * Covers both transit legs plus the server's handling time.
     */
    public long getRoundTripDelay() {
        return controllerResponseReceivedMillis - controllerRequestSentMillis;
    }

    @Override
    public String toString() {
        return controllerElapsedNanos + ": (" + controllerRequestSentMillis + ", " + timeSeverRequestReceivedMillis
                + ", " + controllerResponseReceivedMillis + ")";
    }
}
