package org.dordetix.jbb.core.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * A range runs out after its last value; bulk sequencers stay unique across threads.
 */
public class SequencersTest {

    @Test
    public void rangeThrowsOnceExhausted() {
        RangeSequencer range = new RangeSequencer(5, 2);
        assertEquals(Long.valueOf(5), range.next());
        assertEquals(Long.valueOf(6), range.next());
        try {
            range.next();
            fail();
        } catch (NoSuchElementException e) {
            // expected
        }
    }

    @Test
    public void bulkSequencersAreUniqueAcrossThreads() throws InterruptedException {
        for (final BulkGrowingSequencer sequencer : new BulkGrowingSequencer[] {new BulkGrowingSequencer(7), new BulkRandomizedSequencer(7)}) {
            final Set<Long> seen = ConcurrentHashMap.newKeySet();
            List<Thread> threads = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                Thread thread = new Thread(() -> {
                    for (int i = 0; i < 10_000; i++) {
                        assertTrue(seen.add(sequencer.next()));
                    }
                });
                threads.add(thread);
                thread.start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(40_000, seen.size());
            // blocks of 7 from 1: each thread leaves only the rest of its last block unused
            for (long v : seen) {
                assertTrue(v >= 1 && v <= 4 * 1429 * 7);
            }
        }
    }
}
