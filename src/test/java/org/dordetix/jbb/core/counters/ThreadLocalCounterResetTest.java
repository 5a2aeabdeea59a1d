package org.dordetix.jbb.core.counters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A reset of a thread-local counter also clears the cells of threads that have ended.
 */
public class ThreadLocalCounterResetTest {

    @Test
    public void resetClearsCellsOfEndedThreads() throws InterruptedException {
        final ThreadLocalCounter counter = new ThreadLocalCounter();
        Thread worker = new Thread(() -> counter.inc(5));
        worker.start();
        worker.join();
        counter.inc(2);
        // The worker has ended, yet its 5 is counted with the main thread's 2.
        assertEquals(7, counter.getAndReset());
        assertEquals(0, counter.get());
        counter.inc(1);
        Thread again = new Thread(() -> counter.inc(4));
        again.start();
        again.join();
        // 1 + 4 after the reset; the ended worker's old 5 does not come back.
        assertEquals(5, counter.get());
    }
}
