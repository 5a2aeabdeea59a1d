package org.dordetix.jbb.core.threadpools;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.FailedResponse;
import org.dordetix.jbb.core.tx.response.PartialOkResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;

/**
 * Common part of the pools: runs the items of a batch and counts the responses.
 */
abstract class AbstractPool implements Pool {

    private static final Logger LOGGER = Logger.getLogger(AbstractPool.class.getName());

    /**
     * Name of the pool; its properties are looked up under this name.
     */
    protected final String name;

    private final LongAdder successful = new LongAdder();
    private final LongAdder partial = new LongAdder();
    private final LongAdder failed = new LongAdder();
    private final LongAdder total = new LongAdder();

    /**
     * Starts as an EmptyProbe so sampling before instrument has a target; volatile so the sampler
     * sees a later instrument.
     */
    private volatile Probe probe = new EmptyProbe();

    AbstractPool(String name) {
        this.name = name;
    }

    /**
     * Threads are created on demand, so there is nothing to start.
     */
    @Override
    public void start() {
    }

    /**
     * Counts one processed item; the outcome (success, partial, failed) is counted only for the
     * first tier, the work the injectors send, so the processed rate tracks the injection rate,
     * while the nested work of the tiers above adds to the total only.
     */
    void count(int tier, Response response) {
        total.increment();
        // Nested work of the higher tiers counts in the total only.
        if (tier > 1) {
            return;
        }
        // A response of none of these types counts in the total only.
        if (response instanceof OkResponse) {
            successful.increment();
        } else if (response instanceof PartialOkResponse) {
            partial.increment();
        } else if (response instanceof FailedResponse) {
            failed.increment();
        }
    }

    @Override
    public PoolPerfomanceData getProcessedCount() {
        // The sums are read one after another, so under load they need not add up at one instant.
        return new PoolPerfomanceData(successful.sum(), partial.sum(), failed.sum(), total.sum());
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
    }

    @Override
    public void sample() {
        // Sampled every time, as a recording probe drops its samples on each reset.
        probe.sample("poolName", name);
        sample(probe);
    }

    /**
     * Samples the state of the threads and queues of the pool.
     */
    abstract void sample(Probe probe);

    /**
     * One enqueued batch: its items, the slots of their responses and the future that gets them once
     * every item has run.
     */
    final class Batch {
        final List<? extends Incoming> items;
        final Response[] responses;
        final SettableFuture<List<Response>> future = new SettableFuture<>();
        private final int tier;
        private final ExecutionHandler handler;
        private final AtomicInteger remaining;
        /**
         * Runs just before the future completes, so that a guarded pool has its permit back by the
         * time the caller sees the batch done.
         */
        Runnable beforeDone = () -> { };

        Batch(int tier, ExecutionHandler handler, List<? extends Incoming> items) {
            this.tier = tier;
            this.handler = handler;
            this.items = items;
            // One slot per item, so parts write disjoint slots; the atomic countdown makes their
            // writes visible to the part that completes the future.
            this.responses = new Response[items.size()];
            this.remaining = new AtomicInteger(items.size());
        }

        /**
         * Executes the items from..to-1 into their response slots. An item whose execution throws
         * gets an ErrorResponse, so the other items of the batch still run.
         */
        void run(int from, int to) {
            for (int i = from; i < to; i++) {
                Response response;
                try {
                    // A handler result that is not a Response throws ClassCastException, which is
                    // caught below as a RuntimeException.
                    response = (Response) handler.execute(tier, items.get(i));
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, name + ": execution failed for " + items.get(i), e);
                    response = new ErrorResponse(e);
                }
                count(tier, response);
                responses[i] = response;
            }
        }

        /**
         * Runs a part of the batch and completes the future when the last part is done (an empty
         * batch is completed by running its empty part).
         */
        void runPart(int from, int to) {
            try {
                run(from, to);
                // Counts down by the part's size: a batch of 10 split into 0..4 and 4..10
                // completes when the later of the two ends.
                if (remaining.addAndGet(from - to) == 0) {
                    beforeDone.run();
                    future.set(Arrays.asList(responses));
                }
            } catch (Throwable t) {
                // Any throwable, including one from beforeDone, fails the future so the caller is
                // not left waiting.
                future.setException(t);
            }
        }
    }
}
