package org.dordetix.jbb.core.locks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;

/**
 * A Lock that delegates to another one and counts how it is used: "acquired" (successful
 * acquisitions), "contended" (those that had to wait) and "timeWaiting" (nanoseconds spent
 * waiting, failed timed attempts included). {@link #sample()} adds what was counted since the
 * last sample to the probe's counters, so adapters sharing one probe are summed there.
 */
public class ProfileLockAdapter implements Lock, Measurable {

    private final String prefix;
    private final Lock delegate;
    private final LongAdder acquired = new LongAdder();
    private final LongAdder contended = new LongAdder();
    private final LongAdder timeWaiting = new LongAdder();
    /**
     * Volatile, so a probe set by instrument on another thread is seen by sample().
     */
    private volatile Probe probe = new EmptyProbe();

    public ProfileLockAdapter(String prefix, Lock delegate) {
        this.prefix = prefix;
        this.delegate = delegate;
    }

    /**
     * The name of this lock's probe.
     */
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void lock() {
        // The uncontended path goes through tryLock(), so it is neither timed nor counted as
        // contended.
        if (!delegate.tryLock()) {
            long start = System.nanoTime();
            delegate.lock();
            waited(start);
        }
        // Counted only once the lock is held.
        acquired.increment();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        if (!delegate.tryLock()) {
            long start = System.nanoTime();
            try {
                delegate.lockInterruptibly();
            } finally {
                // Runs in finally, so an interrupted wait still counts as contended, and its time
                // is counted too.
                waited(start);
            }
        }
        acquired.increment();
    }

    @Override
    public boolean tryLock() {
        // A plain tryLock() never waits, so it never adds to contended.
        boolean locked = delegate.tryLock();
        if (locked) {
            acquired.increment();
        }
        return locked;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        if (!delegate.tryLock()) {
            long start = System.nanoTime();
            try {
                if (!delegate.tryLock(time, unit)) {
                    // A timed attempt that fails counts as contended and adds its waiting time,
                    // but it does not count as acquired.
                    return false;
                }
            } finally {
                waited(start);
            }
        }
        acquired.increment();
        return true;
    }

    private void waited(long start) {
        contended.increment();
        timeWaiting.add(System.nanoTime() - start);
    }

    @Override
    public void unlock() {
        delegate.unlock();
    }

    @Override
    public Condition newCondition() {
        return delegate.newCondition();
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
    }

    @Override
    public void sample() {
        // Read once, so all three counters go to the same probe even if instrument runs
        // concurrently.
        Probe p = probe;
        p.add("acquired", acquired.sumThenReset());
        p.add("contended", contended.sumThenReset());
        p.add("timeWaiting", timeWaiting.sumThenReset());
    }
}
