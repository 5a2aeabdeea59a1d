/*
 * Sums the values and skips NaN entries. An empty or all-NaN list gives 0.0, whereas the average
 * gives NaN.
 */
package org.dordetix.jbb.reporter;

import java.util.List;

public class SumAggregator implements Aggregator {

    @Override
    public Double aggregate(List<Double> values) {
        double result = 0;
        for (final Double value : values) {
            if (!Double.isNaN(value)) {
                result += value;
            }
        }
        return result;
    }
}
