/*
 * Keeps two running counts from the pool's probe events. Live threads rise on allocation and fall
 * on release. Busy tasks rise when a task is taken from the queue and fall when it completes or is
 * cancelled. sample() reports both values to the probe under the given prefix, so a prefix "x."
 * gives x.alive and x.busy.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio;

import java.util.concurrent.atomic.AtomicInteger;

import org.dordetix.jbb.core.probe.Probe;
import org.glassfish.grizzly.threadpool.AbstractThreadPool;
import org.glassfish.grizzly.threadpool.ThreadPoolProbe;

/**
 * Counts the live threads of a Grizzly thread pool and the tasks they are running, as the pool has
 * no getter for either.
 */
class ThreadCounter extends ThreadPoolProbe.Adapter {

    /**
     * Both counters start at zero, so they count only events this adapter received after it was
     * registered with the pool.
     */
    private final AtomicInteger alive = new AtomicInteger();
    private final AtomicInteger busy = new AtomicInteger();

    void sample(Probe probe, String prefix) {
        probe.sample(prefix + "alive", alive.get());
        probe.sample(prefix + "busy", busy.get());
    }

    @Override
    public void onThreadAllocateEvent(AbstractThreadPool pool, Thread thread) {
        alive.incrementAndGet();
    }

    @Override
    public void onThreadReleaseEvent(AbstractThreadPool pool, Thread thread) {
        alive.decrementAndGet();
    }

    @Override
    public void onTaskDequeueEvent(AbstractThreadPool pool, Runnable task) {
        busy.incrementAndGet();
    }

    @Override
    public void onTaskCompleteEvent(AbstractThreadPool pool, Runnable task) {
        busy.decrementAndGet();
    }

    @Override
    public void onTaskCancelEvent(AbstractThreadPool pool, Runnable task) {
        busy.decrementAndGet();
    }
}
