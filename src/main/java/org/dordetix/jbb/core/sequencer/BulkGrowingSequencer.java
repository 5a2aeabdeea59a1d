package org.dordetix.jbb.core.sequencer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe; each thread takes a block of {@code bulk} values from a shared counter and hands
 * them out in ascending order, so threads touch the shared counter only once per block. Values
 * start at 1 and are unique across threads, but not ordered across them.
 */
public class BulkGrowingSequencer implements Sequencer<Long> {

    private final int bulk;
    private final AtomicLong counter = new AtomicLong(1);
    /**
     * Starts empty so the first call of each thread takes a block.
     */
    private final ThreadLocal<Block> block = ThreadLocal.withInitial(() -> new Block(new long[0]));

    public BulkGrowingSequencer(int bulk) {
        if (bulk < 1) {
            // Each block must hold at least one value for next to return one.
            throw new IllegalArgumentException("Bulk size must be positive: " + bulk);
        }
        this.bulk = bulk;
    }

    @Override
    public Long next() {
        Block current = block.get();
        if (current.position == current.values.length) {
            current = new Block(nextBlock());
            block.set(current);
        }
        // The block belongs to this thread alone, so position needs no synchronization.
        return current.values[current.position++];
    }

    /**
     * Takes the next {@code bulk} values of the shared counter, in the order they are to be
     * handed out.
     */
    protected long[] nextBlock() {
        // Reserves [first, first + bulk) for this thread only: with bulk 100 the blocks are
        // 1..100, 101..200 and so on; values a thread never asks for leave gaps.
        long first = counter.getAndAdd(bulk);
        long[] values = new long[bulk];
        for (int i = 0; i < bulk; i++) {
            values[i] = first + i;
        }
        return values;
    }

    /**
     * The values a thread has taken and how many of them it has handed out.
     */
    private static class Block {
        private final long[] values;
        private int position;

        private Block(long[] values) {
            this.values = values;
        }
    }
}
