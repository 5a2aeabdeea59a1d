package org.dordetix.jbb.core.sequencer;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Like {@link BulkGrowingSequencer}, but each block is shuffled before it is handed out, so
 * consecutive values of one thread are not in ascending order.
 */
public class BulkRandomizedSequencer extends BulkGrowingSequencer {

    public BulkRandomizedSequencer(int bulk) {
        super(bulk);
    }

    @Override
    protected long[] nextBlock() {
        long[] values = super.nextBlock();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Fisher-Yates shuffle
        for (int i = values.length - 1; i > 0; i--) {
            // j is drawn from 0..i inclusive so every order is equally likely; the values
            // themselves stay the same.
            int j = random.nextInt(i + 1);
            long tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
        return values;
    }
}
