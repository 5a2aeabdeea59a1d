/*
 * Checks four Sequencer implementations by drawing one million values from each and failing on the
 * first value seen twice, tracking every drawn value in a HashSet.
 */
package org.dordetix.jbb.core.sequencer;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;

@ComplianceTest
public class SequencerTest {

    private static final int COUNT = 1_000_000;

    @Test
    public void testRangeSequencer() {
        test(new RangeSequencer(1L, COUNT));
    }

    @Test
    public void testGrowingSequencer() {
        test(new AtomicGrowingSequencer());
    }

    @Test
    public void testBulkSequencer() {
        test(new BulkGrowingSequencer(50));
    }

    @Test
    public void testBulkRandomizedSequencer() {
        test(new BulkRandomizedSequencer(50));
    }

    private <T> void test(Sequencer<T> sequencer) {
        Set<T> observed = new HashSet<T>();
        for (int c = 0; c < COUNT; c++) {
            T next = sequencer.next();
            // Set.add returns false when the value is already present, which marks a duplicate.
            if (!observed.add(next)) {
                Assert.fail("Duplicate element found");
            }
        }
    }
}
