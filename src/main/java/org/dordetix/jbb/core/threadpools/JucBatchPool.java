/*
 * Cuts each batch into ranges of txPerSubBatch items and hands each range to Batch.runPart on the
 * workers executor. Only MULTI_JUC moves the cutting itself onto the batchWorkers executor; the
 * other types cut on the calling thread. Every executor has a fixed thread count and a rejection
 * handler that runs a refused task on the submitting thread. So execute throws
 * RejectedExecutionException only after shutdown, and such exceptions are put on the batch future.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Runs batches on java.util.concurrent executors, cut into sub-batches of the configured size.
 * SINGLE_JUC_QUEUE hands the sub-batches to one executor with a bounded queue, SINGLE_JUC_SYNC to
 * one executor that takes work only when a thread is free, and MULTI_JUC splits each batch on a
 * batch executor and runs the sub-batches on a second one. When an executor is saturated, the
 * submitting thread runs the sub-batch itself.
 */
class JucBatchPool extends AbstractPool {

    private static final long KEEP_ALIVE_SEC = 60;

    /**
     * Null unless the type is MULTI_JUC; shutdown and sample check for this.
     */
    private final ThreadPoolExecutor batchWorkers;
    private final ThreadPoolExecutor workers;
    private final int txPerSubBatch;

    JucBatchPool(String name, ThreadPoolType type) {
        super(name);
        JbbProperties properties = JbbProperties.getInstance();
        boolean fair = properties.isFair(name);
        this.txPerSubBatch = properties.getTxPerSubBatch();
        if (type == ThreadPoolType.MULTI_JUC) {
            batchWorkers = newExecutor(name + ".batch", properties.getMinBatchWorkerCountFor(name), properties.getBatchWorkerCountFor(name),
                    new ArrayBlockingQueue<Runnable>(properties.getQueueSizeFor(name), fair));
            workers = newExecutor(name + ".subbatch", properties.getMinSubBatchWorkerCountFor(name), properties.getSubBatchWorkerCountFor(name),
                    new ArrayBlockingQueue<Runnable>(properties.getSubQueueSizeFor(name), fair));
        } else {
            batchWorkers = null;
            workers = newExecutor(name, properties.getMinBatchWorkerCountFor(name), properties.getBatchWorkerCountFor(name),
                    type == ThreadPoolType.SINGLE_JUC_SYNC
                            ? new SynchronousQueue<Runnable>(fair)
                            : new ArrayBlockingQueue<Runnable>(properties.getQueueSizeFor(name), fair));
        }
    }

    /**
     * Idle workers time out; with a minimum, that many start at once and no worker times out, as the
     * JDK pool has no floor below its core size.
     */
    private static ThreadPoolExecutor newExecutor(String name, int min, int threads, BlockingQueue<Runnable> queue) {
        // Core and maximum size are both threads, so the executor never grows beyond them and the
        // queue alone absorbs bursts.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SEC, TimeUnit.SECONDS, queue,
                SpecThreadFactory.newFactory(name, true),
                (task, pool) -> {
                    if (pool.isShutdown()) {
                        throw new RejectedExecutionException(name + " is shut down");
                    }
                    task.run();
                });
        // With min 0, every idle worker dies after KEEP_ALIVE_SEC. With any other min, no worker
        // times out, and min of them, capped at threads, start now.
        executor.allowCoreThreadTimeOut(min == 0);
        for (int i = 0; i < Math.min(min, threads); i++) {
            executor.prestartCoreThread();
        }
        return executor;
    }

    @Override
    public Future<List<Response>> enqueueBatch(int tier, ExecutionHandler handler, List<? extends Incoming> items) {
        final Batch batch = new Batch(tier, handler, items);
        if (batchWorkers == null) {
            // Cut on the caller: with SINGLE_JUC_SYNC and no idle worker, each part runs on this
            // thread before the next part is cut.
            split(batch);
        } else {
            try {
                batchWorkers.execute(() -> split(batch));
            } catch (RejectedExecutionException e) {
                // Reached only after shutdown, because otherwise the rejection handler runs split
                // on this thread.
                batch.future.setException(e);
            }
        }
        return batch.future;
    }

    private void split(final Batch batch) {
        int size = batch.items.size();
        // An empty batch still gets one runPart call, because the loop below submits nothing for
        // size 0.
        if (size == 0) {
            batch.runPart(0, 0);
        }
        try {
            // 10 items with txPerSubBatch 4 give [0,4), [4,8) and [8,10).
            for (int start = 0; start < size; start += txPerSubBatch) {
                final int from = start;
                final int to = Math.min(size, start + txPerSubBatch);
                workers.execute(() -> batch.runPart(from, to));
            }
        } catch (RejectedExecutionException e) {
            // Parts submitted before the rejection are not recalled and keep running.
            batch.future.setException(e);
        }
    }

    @Override
    public void assistExecute(Runnable task) {
        workers.execute(task);
    }

    @Override
    public void shutdown() {
        if (batchWorkers != null) {
            batchWorkers.shutdownNow();
        }
        workers.shutdownNow();
    }

    @Override
    void sample(Probe probe) {
        // The pool.* keys repeat the subbatch.* values, so both names report the workers executor.
        probe.sample("pool.size", workers.getPoolSize());
        probe.sample("pool.active", workers.getActiveCount());
        probe.sample("pool.queueSize", workers.getQueue().size());
        probe.sample("subbatch.threadpool.active", workers.getActiveCount());
        probe.sample("subbatch.threadpool.alive", workers.getPoolSize());
        probe.sample("subbatch.queue.active", workers.getQueue().size());
        if (batchWorkers != null) {
            probe.sample("batch.threadpool.active", batchWorkers.getActiveCount());
            probe.sample("batch.threadpool.alive", batchWorkers.getPoolSize());
            probe.sample("batch.queue.active", batchWorkers.getQueue().size());
        }
    }
}
