/*
 * Splits an input rate into batch sizes that follow configured limits on batch size and batch
 * count. decide writes IR as counts of power-of-two sizes in an AssocArray mapping size to count.
 * It then folds small sizes together, recuts oversized ones at maxBatchSize, and halves the
 * largest batch until enough batches exist. Finally it expands the map into a sorted list and
 * checks the list against the limits, throwing IllegalStateException on any violation.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.math.MathUtil;

/**
 * Implementation of {@link IRDecider} which splits given IR into power-of-two batches,
 * then merges small batches, splits large ones and tunes the number of batches.
 */
public class SieveIRDecider implements IRDecider {

    /**
     * All four limits are read once per instance from the JbbProperties singleton when the decider
     * is constructed.
     */
    final int minBatchSize = JbbProperties.getInstance().getSieveIRDecider_MinBatchSize();
    final int maxBatchSize = JbbProperties.getInstance().getSieveIRDecider_MaxBatchSize();
    final int minBatches = JbbProperties.getInstance().getSieveIRDecider_MinBatches();
    final int maxBatches = JbbProperties.getInstance().getSieveIRDecider_MaxBatches();

    @Override
    public List<Integer> decide(int IR) {
        // A zero or negative rate yields an empty, immutable list.
        if (IR <= 0) {
            return Collections.emptyList();
        }
        final int BASE = 2;
        int[] digits = MathUtil.divideToPowers(IR, BASE); // each digit corresponds to count of batches of size BASE^i

        // Convert digits to AssocArray
        AssocArray map = new AssocArray();
        // If the digits are [1, 0, 1, 1], the map holds sizes 1, 4 and 8 once each, 13 in total.
        int mult = 1;
        for (int digit : digits) {
            map.add(mult, digit);
            mult *= BASE;
        }
        // The key list is captured here, before COMPRESS and SPLIT change the map, and SPLIT walks
        // this snapshot.
        List<Integer> indices = map.getIndices();

        // COMPRESS
        int totalSum = 0;
        int lowestIndex;
        // Each pass removes the smallest size below minBatchSize and adds its full volume (size
        // times count) to totalSum. It repeats while the map's batch count, excluding size 0,
        // stays above minBatchSize.
        while (map.count() > minBatchSize && (lowestIndex = map.getLowestIndex()) < minBatchSize) {
            totalSum += map.get(lowestIndex) * lowestIndex;
            map.set(lowestIndex, 0);
        }
        // The folded volume becomes one batch. When nothing was folded it lands at size 0, which
        // count() ignores and the conversion step removes.
        map.add(totalSum, 1);

        // SPLIT
        int sum = 0; // total size of all large (>maxBatchSize) batches
        // Pools the volume of every snapshot size above maxBatchSize into sum and deletes those
        // sizes.
        for (Integer index : indices) {
            if (index > maxBatchSize) {
                sum += map.get(index) * index;
                map.set(index, 0);
            }
        }
        // Recuts the pool into sum / maxBatchSize full batches plus one batch of the rest. For
        // example, sum 40 with maxBatchSize 16 gives two 16s and one 8. A zero quotient leaves the
        // map unchanged, and a zero rest goes to size 0.
        map.add(maxBatchSize, sum / maxBatchSize);
        map.add((sum % maxBatchSize), 1);

        // TUNE
        boolean modified = true;
        // Halves the largest batch until minBatches is reached or the largest size is no longer
        // above max(1, minBatchSize). An odd size leaves an extra 1, so 9 becomes 4, 4 and 1. An
        // even size adds its extra entry at size 0.
        while (map.count() < minBatches && modified) {
            modified = false;
            final int index = map.getLargestIndex();
            if (index > Math.max(1, minBatchSize)) {
                map.add(index, -1);
                map.add(index / 2, 2);
                map.add(index % 2, 1);
                modified = true;
            }
        }

        // convert back
        map.set(0, 0);
        List<Integer> result = new ArrayList<Integer>();
        // Keys come in ascending order, so the list runs from smallest to largest batch, each size
        // repeated by its count.
        for (int index : map.getIndices()) {
            for (int c = 0; c < map.get(index); c++) {
                result.add(index);
            }
        }

        // POST CHECKS
        if (map.getLargestIndex() > maxBatchSize) {
            throw new IllegalStateException(result + "\nMAX_BATCH_SIZE check is failed: " + map.getLargestIndex() + " vs. " + maxBatchSize);
        }

        // Compares the second-smallest distinct size, not the smallest, with minBatchSize.
        if (map.getIndices().size() > 1 && map.getIndices().get(1) < minBatchSize) {
            throw new IllegalStateException(result + "\nMIN_BATCH_SIZE check is failed: " + map.getLowestIndex() + " vs. " + minBatchSize);
        }

        // The minimum-count check applies only when IR exceeds minBatches.
        if (IR > minBatches && result.size() < minBatches) {
            throw new IllegalStateException(result + "\nMIN_WORKERS check is failed: " + result.size() + " vs. " + minBatches);
        }

        if (result.size() > maxBatches) {
            throw new IllegalStateException(result + "\nMAX_WORKERS check is failed: " + result.size() + " vs. " + maxBatches);
        }

        return result;
    }

    /**
     * Sorted map from batch size to batch count. totalCount is kept equal to the sum of all
     * counts, so count() needs no scan.
     */
    private static class AssocArray {
        // batch size -> number of batches of that size
        private SortedMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
        private int totalCount = 0;

        /**
         * A zero count deletes the key, so the map holds only nonzero counts and the lowest and
         * largest keys are sizes actually present. totalCount moves by the difference from the
         * previous count.
         */
        public void set(int index, int value) {
            if (value != 0) {
                Integer prevValue = map.put(index, value);
                totalCount += value - (prevValue != null ? prevValue : 0);
            }
            else {
                Integer prevValue = map.remove(index);
                if (prevValue != null) {
                    totalCount -= prevValue;
                }
            }
        }

        public int get(int index) {
            Integer value = map.get(index);
            return value != null ? value : 0;
        }

        /**
         * Adjusts a count by a delta, and a result of zero deletes the entry.
         */
        public void add(int index, int value) {
            set(index, get(index) + value);
        }

        /**
         * Returns a new list, so callers can iterate it while the map changes.
         */
        public List<Integer> getIndices() {
            List<Integer> result = new ArrayList<Integer>(map.keySet());
            Collections.sort(result);
            return result;
        }

        /**
         * Returns -1 when the map is empty.
         */
        public int getLargestIndex() {
            return map.size() > 0 ? map.lastKey() : -1;
        }

        /**
         * The size-0 entry stands for no batch, so its count is left out.
         */
        public int count() {
            return totalCount - get(0);
        }

        /**
         * Returns -1 when the map is empty.
         */
        public int getLowestIndex() {
            return map.size() > 0 ? map.firstKey() : -1;
        }
    }
}
