/*
 * Holds any number of pools and fans start, shutdown, instrumentation and sampling out to every
 * one of them. Each batch or helper task goes to exactly one pool, chosen by a shared round-robin
 * counter, and the response counts are summed over all pools.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;

/**
 * Spreads batches and helper tasks round-robin over its pools.
 */
class CompositePool implements Multipool {

    /**
     * Copy-on-write, so the loops in start, shutdown and sample walk a snapshot even while addPool
     * runs.
     */
    private final List<Pool> pools = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    @Override
    public void addPool(Pool pool) {
        pools.add(pool);
    }

    private Pool next() {
        // floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE: with 3
        // pools a counter of -1 gives index 2, not -1. Needs at least one pool, because floorMod
        // by zero throws ArithmeticException.
        return pools.get(Math.floorMod(next.getAndIncrement(), pools.size()));
    }

    @Override
    public void start() {
        for (Pool pool : pools) {
            pool.start();
        }
    }

    @Override
    public void shutdown() {
        for (Pool pool : pools) {
            pool.shutdown();
        }
    }

    @Override
    public Future<List<Response>> enqueueBatch(int tier, ExecutionHandler handler, List<? extends Incoming> batch) {
        return next().enqueueBatch(tier, handler, batch);
    }

    @Override
    public void assistExecute(Runnable task) {
        next().assistExecute(task);
    }

    @Override
    public PoolPerfomanceData getProcessedCount() {
        // Starts from zeros, so an empty composite reports all counts as 0.
        PoolPerfomanceData sum = new PoolPerfomanceData(0, 0, 0, 0);
        for (Pool pool : pools) {
            sum = sum.add(pool.getProcessedCount());
        }
        return sum;
    }

    @Override
    public void instrument(Probe probe) {
        for (int i = 0; i < pools.size(); i++) {
            // Each pool gets a child probe named by its index: "0", "1" and so on.
            pools.get(i).instrument(probe.getChild(Integer.toString(i)));
        }
    }

    @Override
    public void sample() {
        for (Pool pool : pools) {
            pool.sample();
        }
    }
}
