package org.dordetix.jbb.core.threadpools;

import java.util.concurrent.Semaphore;

/**
 * A real semaphore behind the adapter, for pools whose admission is limited.
 */
class SemaphoreGuard extends Semaphore implements SemaphoreAdapter {

    private static final long serialVersionUID = 4310930271283466318L;

    SemaphoreGuard(int permits, boolean fair) {
        // A fair semaphore grants permits in arrival order; the permit count bounds admitted
        // batches.
        super(permits, fair);
    }
}
