package org.dordetix.jbb.core.threadpools;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Helpers for executor services.
 */
public final class ThreadUtils {

    private static final Logger logger = Logger.getLogger("org.dordetix.jbb.core.threadpools");

    /**
     * How long a forced termination waits for running tasks to react to the interrupt.
     */
    private static final long FORCED_WAIT_SEC = 60;

    private ThreadUtils() {
    }

    /**
     * Stops the pool at once: queued tasks are dropped, running ones are interrupted and waited
     * for. Does nothing for null; calling it again on a stopped pool is harmless.
     */
    public static void terminatePool(ExecutorService pool) {
        terminatePool(pool, false);
    }

    /**
     * Stops the pool. With {@code orderly} set, every task already submitted still runs and
     * the call waits until all of them end; otherwise it behaves like
     * {@link #terminatePool(ExecutorService)}. An interrupt ends the wait and is kept on the
     * thread.
     */
    public static void terminatePool(ExecutorService pool, boolean orderly) {
        if (pool == null) {
            return;
        }
        try {
            if (orderly) {
                pool.shutdown();
                // Long.MAX_VALUE nanoseconds is about 292 years, so this waits in effect forever.
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } else {
                pool.shutdownNow();
                // shutdownNow only interrupts; a task that ignores the interrupt keeps running, so
                // the wait is bounded and a warning logged rather than hanging.
                if (!pool.awaitTermination(FORCED_WAIT_SEC, TimeUnit.SECONDS)) {
                    logger.warning("Pool " + pool + " did not terminate in " + FORCED_WAIT_SEC + " sec");
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt for callers further up; the pool may still be running.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for every future and throws the failure of the first one that failed. An interrupt
     * while waiting is kept on the thread and reported as an ExecutionException.
     */
    public static <T> void checkForException(Collection<? extends Future<T>> futures) throws ExecutionException {
        for (Future<T> future : futures) {
            try {
                // Stops at the first failed future and waits for none after it; an empty
                // collection returns at once. A cancelled future throws CancellationException.
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Wrapped so the method need not declare InterruptedException.
                throw new ExecutionException(e);
            }
        }
    }
}
