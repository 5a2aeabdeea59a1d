/*
 * Admits a batch only if the guard grants a permit, then runs it as one recursive task tree on a
 * private ForkJoinPool. Parts of at most threshold items go to Batch.runPart, and the root task
 * gives the permit back once every part has run. A batch refused by the guard is answered at once,
 * item by item, without reaching the pool.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.tx.response.RejectedResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Runs batches on a fork-join pool. The dynamic variant halves a batch until the parts reach the
 * fork-join threshold; the static variant cuts it at once into sub-batches of the configured size.
 * When guarded, at most the fork-join queue size of batches are admitted at a time and the items of
 * any further batch are answered with a RejectedResponse.
 */
class ForkJoinBatchPool extends AbstractPool {

    private final ForkJoinPool pool;
    private final int threshold;
    private final boolean staticSplit;
    private final SemaphoreAdapter guard;

    ForkJoinBatchPool(String name, boolean staticSplit) {
        super(name);
        JbbProperties properties = JbbProperties.getInstance();
        this.pool = new ForkJoinPool(properties.getForkJoinWorkersFor(name));
        this.staticSplit = staticSplit;
        // Floored at 1, because with a threshold of 0 a one-item range would never pass the size
        // test in compute.
        this.threshold = Math.max(1, staticSplit ? properties.getTxPerSubBatch() : properties.getForkJoinThresholdFor(name));
        this.guard = properties.isForkJoinGuarded(name)
                ? new SemaphoreGuard(properties.getForkJoinQueueSizeFor(name), properties.isFair(name))
                : new NoSemaphoreAdapter();
    }

    @Override
    public Future<List<Response>> enqueueBatch(int tier, ExecutionHandler handler, List<? extends Incoming> items) {
        Batch batch = new Batch(tier, handler, items);
        // Refused: every item gets a RejectedResponse, each one is counted on the tier, and the
        // future completes right away, so the caller never waits on the pool.
        if (!guard.tryAcquire()) {
            for (int i = 0; i < batch.responses.length; i++) {
                batch.responses[i] = new RejectedResponse();
                count(tier, batch.responses[i]);
            }
            batch.future.set(Arrays.asList(batch.responses));
            return batch.future;
        }
        // The permit must go back exactly once; the flag lets both the root task's finally and the
        // rejection path call beforeDone without releasing twice.
        AtomicBoolean held = new AtomicBoolean(true);
        batch.beforeDone = () -> {
            if (held.getAndSet(false)) {
                guard.release();
            }
        };
        try {
            pool.execute(new Split(batch, 0, items.size()) {
                @Override
                protected void compute() {
                    try {
                        // invokeAll in Split waits for all child parts, so this returns only after
                        // the whole batch has run, and the permit stays held until then.
                        super.compute();
                    } finally {
                        batch.beforeDone.run();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The pool refused the root task, for instance after shutdownNow: give the permit
            // back, then fail the future.
            batch.beforeDone.run();
            batch.future.setException(e);
        }
        return batch.future;
    }

    @Override
    public void assistExecute(Runnable task) {
        // Not guarded: helper tasks never take a permit.
        pool.execute(task);
    }

    @Override
    public void shutdown() {
        pool.shutdownNow();
    }

    @Override
    void sample(Probe probe) {
        probe.sample("pool.size", pool.getPoolSize());
        probe.sample("pool.active", pool.getActiveThreadCount());
        probe.sample("pool.running", pool.getRunningThreadCount());
        // Submissions are batches queued from outside the pool, and queued tasks are split parts
        // waiting in worker queues, so the total counts both.
        probe.sample("pool.queueSize", pool.getQueuedSubmissionCount() + pool.getQueuedTaskCount());
        probe.sample("batch.queue.active", pool.getQueuedSubmissionCount());
        probe.sample("subbatch.queue.active", pool.getQueuedTaskCount());
        probe.sample("subbatch.threadpool.active", pool.getActiveThreadCount());
        probe.sample("subbatch.threadpool.alive", pool.getPoolSize());
    }

    private class Split extends RecursiveAction {
        private static final long serialVersionUID = -5806458094611669562L;

        private final Batch batch;
        private final int from;
        private final int to;

        Split(Batch batch, int from, int to) {
            this.batch = batch;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void compute() {
            // An empty batch also lands here, as runPart(0, 0).
            if (to - from <= threshold) {
                batch.runPart(from, to);
            } else if (staticSplit) {
                List<Split> parts = new ArrayList<>();
                // Cuts in one step: 10 items with threshold 3 give [0,3), [3,6), [6,9) and [9,10).
                for (int start = from; start < to; start += threshold) {
                    parts.add(new Split(batch, start, Math.min(to, start + threshold)));
                }
                invokeAll(parts);
            } else {
                // The unsigned shift keeps the midpoint right even if from + to overflows int.
                // With 10 items and threshold 3, halving ends in parts of 2, 3, 2 and 3 items.
                int middle = (from + to) >>> 1;
                invokeAll(new Split(batch, from, middle), new Split(batch, middle, to));
            }
        }
    }
}
