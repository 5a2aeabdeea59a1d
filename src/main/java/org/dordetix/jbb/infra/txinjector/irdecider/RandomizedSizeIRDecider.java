/*
 * Splits an input rate by drawing batch sizes from a TriangleRandom between min and max until what
 * remains fits in one final batch.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.util.random.SpecRandom;
import org.dordetix.jbb.util.random.TriangleRandom;

/**
 * Generates batches with the desired mean value until reaching target IR
 */
public class RandomizedSizeIRDecider implements IRDecider {

    private final SpecRandom random;
    private final int max;

    public RandomizedSizeIRDecider(int min, int max) {
        this.max = max;
        // The first argument is the midpoint of the bounds, for example 5.0 for min 2 and max 8.
        this.random = new TriangleRandom((min + max) / 2.0, min, max);
    }

    @Override
    public List<Integer> decide(int IR) {
        List<Integer> result = new ArrayList<Integer>();
        int total = 0;
        // Draws continue while the remainder is above max, so the last batch, IR - total, is at
        // most max. For an IR of at most max the result is the single batch [IR].
        while (IR - total > max) {
            int size = random.nextInt();
            total += size;
            result.add(size);
        }
        result.add(IR - total);
        return result;
    }

}
