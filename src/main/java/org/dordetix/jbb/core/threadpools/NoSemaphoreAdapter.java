/*
 * SemaphoreAdapter that imposes no limit: acquiring always succeeds at once, release does nothing,
 * and it reports Integer.MAX_VALUE permits and no waiting threads.
 */
package org.dordetix.jbb.core.threadpools;

class NoSemaphoreAdapter implements SemaphoreAdapter{

    @Override
    public boolean tryAcquire() {
        return true;
    }

    @Override
    public void acquire() throws InterruptedException {
    }

    @Override
    public void release() {
    }

    @Override
    public int availablePermits() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getQueueLength() {
        return 0;
    }
}
