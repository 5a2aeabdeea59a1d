/*
 * Checks that the Mix returned by CollectionUtils.getMix draws elements of a MultiSet at random,
 * each with probability equal to its count divided by the total count. Every scenario runs once on
 * a HashMultiSet and once on a ConcurrentHashMultiSet with the same steps and the same expected
 * results. The empty and single-element tests check next directly. The others draw one million
 * samples, tally them by element value and compare each observed fraction to its expected ratio
 * within 0.01. After each change to the set, the test takes a new mix from getMix before sampling
 * again.
 */
package org.dordetix.jbb.core.collections;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;

@ComplianceTest
public class TestMixMultiSet {

    @Test
    public void testHash0() {
        // An empty multiset must report isEmpty, and next must return null instead of throwing.
        Mix<String> mix = CollectionUtils.getMix(new HashMultiSet<>());
        Assert.assertTrue(mix.isEmpty());
        // Repeated calls check that an empty mix keeps returning null, not only on the first draw.
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
    }

    @Test
    public void testConcurrentHash0() {
        Mix<String> mix = CollectionUtils.getMix(new ConcurrentHashMultiSet<>());
        Assert.assertTrue(mix.isEmpty());
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
        Assert.assertNull(mix.next());
    }

    @Test
    public void testHash1() {
        MultiSet<String> set = new HashMultiSet<String>();
        // The two-argument add gives the element a count directly, here a single copy.
        set.add("I1", 1);
        Mix<String> mix = CollectionUtils.getMix(set);
        // With one element of count 1, every draw must return it, so drawing does not use the
        // element up.
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
    }

    @Test
    public void testConcurrent1() {
        MultiSet<String> set = new ConcurrentHashMultiSet<String>();
        set.add("I1", 1);
        Mix<String> mix = CollectionUtils.getMix(set);
        // Same check for the concurrent set: five draws of the only element, each returning it
        // again.
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
    }

    @Test
    public void testHash3() {
        MultiSet<Integer> set = new HashMultiSet<Integer>();
        // Counts 1, 2 and 3 give a total of 6, so the expected fractions are 1/6, 2/6 and 3/6.
        set.add(1, 1);
        set.add(2, 2);
        set.add(3, 3);
        // With a million draws the standard deviation of a fraction near 0.5 is about sqrt(0.25 /
        // 1000000) = 0.0005, so the 0.01 tolerance leaves a wide margin and chance failures are
        // very unlikely.
        final int SAMPLES = 1000000;
        // The array is indexed by element value, so slots 1 to 3 are used and slot 0 stays unused;
        // any value above 3 would throw ArrayIndexOutOfBoundsException and fail the test.
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            // Unboxing s for the index means a null draw from a non-empty set would fail here with
            // a NullPointerException.
            count[s]++;
        }
        // Printing the tallies to stderr is only for inspecting a run; the asserts alone decide
        // the outcome.
        System.err.println(Arrays.toString(count));
        // Multiplying by 1. makes the division floating point; integer division would give 0 for
        // every count below SAMPLES.
        Assert.assertTrue(Math.abs(count[1] * 1. / (SAMPLES) - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / (SAMPLES) - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / (SAMPLES) - 3. / 6.0) < 0.01);
    }

    @Test
    public void testConcurrent3() {
        MultiSet<Integer> set = new ConcurrentHashMultiSet<Integer>();
        // The concurrent set gets the same weights, 1, 2 and 3 out of 6.
        set.add(1, 1);
        set.add(2, 2);
        set.add(3, 3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / (SAMPLES) - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / (SAMPLES) - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / (SAMPLES) - 3. / 6.0) < 0.01);
    }

    @Test
    public void testHash33() {
        MultiSet<Integer> set = new HashMultiSet<Integer>();
        // The one-argument add raises an element's count by one, so these six calls build the same
        // counts as testHash3: 1, 2 and 3.
        set.add(1);
        set.add(2);
        set.add(2);
        set.add(3);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 6.0) < 0.01);
        // Four copies of 4 raise the total to 10, so the expected fractions become 0.1, 0.2, 0.3
        // and 0.4.
        set.add(4);
        set.add(4);
        set.add(4);
        set.add(4);
        // The tally array grows to 5 so that element 4 has a slot.
        count = new int[5];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[4] * 1. / SAMPLES - 4. / 10.0) < 0.01);
        // Four single removals bring the count of 4 back to zero. The array is then cut back to 4
        // slots, so any later draw of 4 would throw and fail the test.
        set.remove(4);
        set.remove(4);
        set.remove(4);
        set.remove(4);

        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 6.0) < 0.01);
    }

    @Test
    public void testConcurrent33() {
        MultiSet<Integer> set = new ConcurrentHashMultiSet<Integer>();
        // The concurrent twin builds the counts one copy at a time, the same way as testHash33.
        set.add(1);
        set.add(2);
        set.add(2);
        set.add(3);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));

        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 6.0) < 0.01);
        // Adding element 4 four times gives a total of 10 on the concurrent set as well.
        set.add(4);
        set.add(4);
        set.add(4);
        set.add(4);
        count = new int[5];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));

        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 10.0) < 0.01);
        Assert.assertTrue(Math.abs(count[4] * 1. / SAMPLES - 4. / 10.0) < 0.01);
        // The counts return to 1, 2 and 3, and the expected fractions return to sixths.
        set.remove(4);
        set.remove(4);
        set.remove(4);
        set.remove(4);

        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));

        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 1. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 6.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 6.0) < 0.01);
    }

    @Test
    public void testHash44() {
        MultiSet<Integer> set = new HashMultiSet<Integer>();
        // The adds are interleaved, leaving counts 1→2, 2→2 and 3→3 (total 7), so insertion order
        // must not change the weights.
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);
        // remove(2, 2) takes away both copies of 2, leaving a total of 5. The expected fractions
        // are 2/5 for 1, 0 for 2 and 3/5 for 3.
        set.remove(2, 2);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 5.0) < 0.01);
        // For element 2 the check passes only if under 1% of the draws return it; since its count
        // is now zero, it should not be drawn at all.
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 0. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 5.0) < 0.01);
    }

    @Test
    public void testConcurrent44() {
        MultiSet<Integer> set = new ConcurrentHashMultiSet<Integer>();
        // The same interleaved counts, 2, 2 and 3 out of 7, on the concurrent set.
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);
        // Removing both copies of 2 should drop its share to zero and raise the shares of 1 and 3
        // to fifths.
        set.remove(2, 2);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 0. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 5.0) < 0.01);
    }

    @Test
    public void testHash55() {
        MultiSet<Integer> set = new HashMultiSet<Integer>();
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);
        // After setCount(2, 2, 0) the test expects element 2 to have no copies, which gives the
        // same fifths as the remove in testHash44.
        set.setCount(2, 2, 0);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 0. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 5.0) < 0.01);
        // After setCount(2, 0, 2) the test expects two copies of element 2 again, so the fractions
        // return to sevenths.
        set.setCount(2, 0, 2);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);

    }

    @Test
    public void testConcurrent55() {
        MultiSet<Integer> set = new ConcurrentHashMultiSet<Integer>();
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(1);
        set.add(2);
        set.add(3);
        set.add(3);
        final int SAMPLES = 1000000;
        int[] count = new int[4];
        Mix<Integer> mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);
        // On the concurrent set, setCount(2, 2, 0) is also expected to leave element 2 with no
        // copies.
        set.setCount(2, 2, 0);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 0. / 5.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 5.0) < 0.01);
        // Restoring element 2 to two copies should bring back the original 2/7, 2/7 and 3/7 split.
        set.setCount(2, 0, 2);
        count = new int[4];
        mix = CollectionUtils.getMix(set);
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        Assert.assertTrue(Math.abs(count[1] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[2] * 1. / SAMPLES - 2. / 7.0) < 0.01);
        Assert.assertTrue(Math.abs(count[3] * 1. / SAMPLES - 3. / 7.0) < 0.01);

    }
}
