package org.dordetix.jbb.core.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.dordetix.jbb.core.threadpools.SpecThreadFactory;

/**
 * Calls its handler at a fixed rate on a thread of its own. Ticks are due at fixed points in time
 * from the start, so a late tick is followed at once by the ones it delayed and the average rate
 * holds as long as the handler keeps up.
 */
public class Quartz {

    private final long periodNsec;
    private final QuartzHandler handler;
    private volatile Thread thread;

    public Quartz(int ratePerSec, QuartzHandler handler) {
        // Integer division: 1000 per second gives 1,000,000 ns; a rate of 0 throws
        // ArithmeticException.
        this.periodNsec = TimeUnit.SECONDS.toNanos(1) / ratePerSec;
        this.handler = handler;
    }

    public synchronized void start() {
        thread = SpecThreadFactory.newFactory("Quartz", true).newThread(this::tick);
        thread.start();
    }

    private void tick() {
        Thread self = Thread.currentThread();
        long due = System.nanoTime();
        // Runs while this thread is the current one; stop or a later start ends it.
        while (thread == self) {
            due += periodNsec;
            long wait;
            while ((wait = due - System.nanoTime()) > 0 && thread == self) {
                // parkNanos can return early, spuriously or on unpark, so the wait is checked
                // again.
                LockSupport.parkNanos(wait);
            }
            // Checked again so a stop during the wait fires no further tick.
            if (thread == self) {
                handler.fire();
            }
        }
    }

    /**
     * Stops the ticks; a tick that is running completes.
     */
    public synchronized void stop() {
        Thread stopped = thread;
        thread = null;
        if (stopped != null) {
            LockSupport.unpark(stopped);
        }
    }
}
