package org.dordetix.jbb.core.sequencer;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe; hands out each value of [start, start + count) once, in ascending order, and
 * throws NoSuchElementException when the range is used up.
 */
public class RangeSequencer implements Sequencer<Long> {

    private final long start;
    private final long count;
    private final AtomicLong drawn = new AtomicLong();

    public RangeSequencer(long start, long count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public Long next() {
        // The counter keeps growing after exhaustion, so every later call throws too; each value
        // goes to exactly one caller.
        long offset = drawn.getAndIncrement();
        if (offset >= count) {
            throw new NoSuchElementException("Range [" + start + ", " + (start + count) + ") is exhausted");
        }
        return start + offset;
    }
}
