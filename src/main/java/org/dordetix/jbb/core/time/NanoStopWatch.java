package org.dordetix.jbb.core.time;

import java.util.concurrent.TimeUnit;

/**
 * A StopWatch on {@link System#nanoTime()}. Time accumulates over every start/stop interval
 * until {@link #reset()}; the elapsed time includes the current interval while it runs. Starting
 * a running watch or stopping a stopped one changes nothing. Thread-safe, so one watch can be
 * read from any thread.
 */
class NanoStopWatch implements StopWatch {

    private long accumulated;
    private long startedAt;
    private boolean running;

    @Override
    public synchronized void reset() {
        accumulated = 0;
        // Resetting a running watch also stops it; startedAt is set again on the next start.
        running = false;
    }

    @Override
    public synchronized void start() {
        if (!running) {
            startedAt = System.nanoTime();
            running = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            // Only nanoTime differences mean anything, as it has no fixed origin.
            accumulated += System.nanoTime() - startedAt;
            running = false;
        }
    }

    @Override
    public synchronized long getElapsedNsecs() {
        // Synchronized so running, startedAt and accumulated are read together.
        return running ? accumulated + System.nanoTime() - startedAt : accumulated;
    }

    @Override
    public long getElapsedMsecs() {
        // Truncates: 1,999,999 ns reads as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(getElapsedNsecs());
    }
}
