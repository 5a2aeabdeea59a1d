package org.dordetix.jbb.core.counters;

import java.util.Collection;

import org.dordetix.jbb.util.Mergeable;
import org.dordetix.jbb.util.ThreadLocalAggregator;

/**
 * Counter where each thread increments its own cell without contention; reads sum the cells of
 * all threads, including threads that have ended.
 */
public class ThreadLocalCounter implements Counter {

    /**
     * Each thread gets its own Cell on first use.
     */
    private final ThreadLocalAggregator<Cell> cells = new ThreadLocalAggregator<>(Cell::new);

    @Override
    public void inc(long count) {
        Cell cell = cells.getLocal();
        // Only the owning thread writes its cell, so a plain read-add-write is safe.
        cell.value += count;
    }

    @Override
    public long get() {
        // Sums this thread's cell with all others, ended threads included.
        return cells.getAggregate().value;
    }

    @Override
    public void reset() {
        cells.reset();
    }

    /**
     * Not atomic: increments made between the read and the reset are lost.
     */
    @Override
    public long getAndReset() {
        long value = get();
        reset();
        return value;
    }

    private static final class Cell implements Mergeable<Cell> {

        private static final long serialVersionUID = 1L;

        /**
         * Volatile so readers on other threads see the latest value the owner wrote.
         */
        private volatile long value;

        @Override
        public void reset() {
            value = 0;
        }

        /**
         * Adds the other cells into this one; the others are left unchanged.
         */
        @Override
        public void mergeAll(Collection<Cell> others) {
            long sum = value;
            for (Cell c : others) {
                sum += c.value;
            }
            value = sum;
        }
    }
}
