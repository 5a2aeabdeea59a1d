/*
 * Samples a MultiFunction over an interval and answers later queries by local linear regression.
 * estimate first evaluates evenly spaced seed points. It then repeatedly evaluates the midpoint of
 * the neighbouring pair of sampled x values with the best score. Every y value returned for an x
 * is kept under that x in a sorted multimap.
 */
package org.dordetix.jbb.util.math;

import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.NavigableMultiMap;
import org.dordetix.jbb.core.collections.TreeMultiMap;

public class CurveEstimator {
	private final MultiFunction function;
	private final NavigableMultiMap<Double, Double> points;

	public CurveEstimator(MultiFunction function) {
		this.function = function;
		this.points = new TreeMultiMap<Double, Double>();
	}

	private void putPoint(double x) {
		List<Double> values = function.compute(x);
		for (Double v : values) {
			points.put(x, v);
		}
	}

	public void estimate(int numSteps, double minX, double maxX) {
		int numEvals = 0;

		double MIN_STEP = 1. / numSteps;
		final int PRESEED_STEPS_PERCENT = 10;

		// The seed count is 10% of numSteps but at least 2. With numSteps 50 that is 5, which
		// gives 6 evenly spaced points from minX to maxX inclusive.
		int preSeedCount = Math.max(numSteps * PRESEED_STEPS_PERCENT / 100, 2);
		for (int c = 0; c <= preSeedCount; c++) {
			putPoint(minX + (maxX - minX) * (1. * c / preSeedCount));
			numEvals++;
		}

		double size = points.lastKey() - points.firstKey();

		for (; numEvals < numSteps; numEvals++) {
			double maxDiff = Double.NEGATIVE_INFINITY;
			double cand1 = Double.NaN, cand2 = Double.NaN;
			Double prevKey = null;
			for (Double key : points.keySet()) {
				if (prevKey == null) {
					prevKey = key;
					continue;
				}
				SimpleRegression regr = new SimpleRegression();
				for (Double y : points.get(key)) {
					regr.addData(key, y);
				}
				for (Double y : points.get(prevKey)) {
					regr.addData(prevKey, y);
				}
				double angle = Math.atan(regr.getSlope());
				// The score is minus the distance of the pair's fitted slope angle from pi/4,
				// divided by the gap. It reaches 0 at a 45-degree slope, and for the same angle
				// error a wider gap scores higher.
				double diff = -Math.abs(Math.PI / 4 - Math.abs(angle)) / Math.abs(key - prevKey);

				if (diff > maxDiff) {
					// Gaps no wider than 1/numSteps of the sampled range are never split.
					if (Math.abs(key - prevKey) / size > MIN_STEP) {
						maxDiff = diff;
						cand1 = prevKey;
						cand2 = key;
					}
				}

				prevKey = key;
			}
			// No pair qualified, so refinement stops early even if evaluations remain.
			if (Double.isNaN(cand1) || Double.isNaN(cand2)) {
				break;
			}
			double x = (cand1 + cand2) / 2;

			putPoint(x);
		}
	}

	public double get(double x) {
		// This fits a line through every sample in the window CollectionUtils.getWindow returns
		// around x, and returns the line's value at x.
		SimpleRegression regression = new SimpleRegression();
		NavigableMap<Double, Collection<Double>> sub = CollectionUtils.getWindow(points.asNavigableMap(), x, 1);
		for (Double xKey : sub.keySet()) {
			for (Double y : sub.get(xKey)) {
				regression.addData(xKey, y);
			}
		}
		return regression.predict(x);
	}

	public Collection<Double> getEvaluations() {
		return points.keySet();
	}

}
