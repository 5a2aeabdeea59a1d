/*
 * Returns the square root of the summed squares of the non-NaN values.
 */
package org.dordetix.jbb.reporter;

import java.util.List;

public class SumSquareAggregator implements Aggregator {

    @Override
    public Double aggregate(List<Double> values) {

        Double result = 0.0;
        int count = 0;
        for (final Double value : values) {
            if (!Double.isNaN(value)) {
                result += Math.pow(value, 2);
                count++;
            }
        }

        // When no value is left after skipping NaN, as with an empty list, the result is NaN, not
        // 0.
        if (count != 0) {
            // The square root of the sum of squares; for example [3, 4] gives 25^(1/2) = 5.
            return Math.sqrt(result);
        } else {
            return Double.NaN;
        }
    }
}
