/*
 * Averages a list of values while skipping NaN entries; for example, [2, NaN, 4] gives 3.
 */
package org.dordetix.jbb.reporter;

import java.util.List;

public class AverageAggregator implements Aggregator {

    @Override
    public Double aggregate(List<Double> values) {
        Double result = 0.0;
        int count = 0;
        for (final Double value : values) {
            if (!Double.isNaN(value)) {
                result += value;
                count++;
            }
        }

        // With no non-NaN values, as with an empty list or [NaN], the result is NaN rather than
        // 0/0.
        if (count != 0) {
            return result / count;
        } else {
            return Double.NaN;
        }
    }
}
