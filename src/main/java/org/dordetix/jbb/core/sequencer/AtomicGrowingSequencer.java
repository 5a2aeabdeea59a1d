/*
 * Issues Long values 1, 2, 3 and so on from an AtomicLong, so concurrent next() calls never
 * receive the same value.
 */
package org.dordetix.jbb.core.sequencer;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicGrowingSequencer implements Sequencer<Long> {

    private final AtomicLong counter = new AtomicLong();

    @Override
    public Long next() {
        return counter.incrementAndGet();
    }
}
