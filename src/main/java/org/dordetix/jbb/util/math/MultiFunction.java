/*
 * A function of one real argument that returns a list of results, which CurveEstimator stores as
 * separate samples at that x.
 */
package org.dordetix.jbb.util.math;

import java.util.List;

public interface MultiFunction {
	public abstract List<Double> compute(Double x);
}
