package org.dordetix.jbb.core.threadpools;

/**
 * Wraps only the semaphore operations the pools use, so a no-op version can be swapped in.
 */
interface SemaphoreAdapter {
    /**
     * Acquires a single permit from this semaphore, only if one is available at the time of invocation.
     */
    boolean tryAcquire();

    /**
     * Acquires a single permit from this semaphore, blocking until one is available.
     */
    void acquire() throws InterruptedException;

    /**
     * Releases a single permit, returning it to the semaphore.
     */
    void release();

    /**
     * Returns current number of available permits.
     */
    int availablePermits();

    /**
     * Returns an estimate of the number of threads waiting to acquire. The value is only an estimate because the
     * number of threads may change dynamically while this method traverses internal data structures. This method is
     * designed for use in monitoring system state, not for synchronization control.
     */
    int getQueueLength();
}
