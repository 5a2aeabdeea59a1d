package org.dordetix.jbb.core.time;

/**
 * Hands out the time sources used by the benchmark.
 */
public final class TimeFactory {

    /**
     * One clock for the whole JVM.
     */
    private static final Clock CLOCK = new JavaSystemClock();

    private TimeFactory() {
    }

    /**
     * A new stopped watch with no time on it.
     */
    public static StopWatch getStopwatch() {
        // Each call makes a separate watch, so callers never share time.
        return new NanoStopWatch();
    }

    /**
     * The wall clock, shared by all callers.
     */
    public static Clock getClock() {
        return CLOCK;
    }
}
