/*
 * Reduces a list of doubles to a single Double value.
 */
package org.dordetix.jbb.reporter;

import java.util.List;

public interface Aggregator {
    Double aggregate(List<Double> values);
}
