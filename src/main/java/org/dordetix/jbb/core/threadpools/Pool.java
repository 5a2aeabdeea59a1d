package org.dordetix.jbb.core.threadpools;

import java.util.List;
import java.util.concurrent.Future;

import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Response;

/**
 * Executes batches of incoming items on its own threads.
 */
public interface Pool extends Measurable {

    /**
     * CompositePool and Tiers call this on every pool they hold, as they call shutdown.
     */
    void start();

    /**
     * Stops the threads of this pool; batches not yet started are dropped.
     */
    void shutdown();

    /**
     * Queues a batch for execution by the handler.
     *
     * @param tier tier the items are executed on, passed on to the handler
     * @param handler executes every item
     * @param batch items to execute
     * @return future of the responses, one per item and in the order of the items
     */
    Future<List<Response>> enqueueBatch(int tier, ExecutionHandler handler, List<? extends Incoming> batch);

    /**
     * Runs a helper task on the threads of this pool.
     */
    void assistExecute(Runnable task);

    /**
     * Returns the counts of the responses produced so far.
     */
    PoolPerfomanceData getProcessedCount();
}
