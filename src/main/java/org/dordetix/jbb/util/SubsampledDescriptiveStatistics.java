/*
 * Freezes the summary figures and the requested percentiles of a source DescriptiveStatistics,
 * then keeps only an evenly spaced subset of its sorted values. Each getter it overrides returns
 * the frozen figure, so N, mean and the rest describe the full source while the stored values
 * number at most about subsamples. getPercentile looks its answer up among the p values passed to
 * the constructor.
 */
package org.dordetix.jbb.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public class SubsampledDescriptiveStatistics extends DescriptiveStatistics {

	private static final long serialVersionUID = 868186682178772450L;

	private final double geomean;
	private final double kurtosis;
	private final double min;
	private final double mean;
	private final double max;
	private final long n;
	private final double stdev;
	private final double sum;
	private final double sumsq;
	private final double variance;
	private final double skewness;
	private final Map<Double, Double> percentiles;

	public SubsampledDescriptiveStatistics(DescriptiveStatistics source, int subsamples, List<Double> percentilevalues) {
		this.geomean = source.getGeometricMean();
		this.kurtosis = source.getKurtosis();
		this.min = source.getMin();
		this.mean = source.getMean();
		this.max = source.getMax();
		this.n = source.getN();
		this.stdev = source.getStandardDeviation();
		this.sum = source.getSum();
		this.sumsq = source.getSumsq();
		this.variance = source.getVariance();
		this.skewness = source.getSkewness();
		this.percentiles = new HashMap<>();
		for (Double d: percentilevalues) {
			this.percentiles.put(d, source.getPercentile(d));
		}

		double[] list = source.getValues();
		Arrays.sort(list);
		// This is the stride between picked indices, and it is never below 1. With 10 values and 4
		// subsamples it is 2.5, which picks indices 0, 2, 5 and 7. When subsamples is at least the
		// number of values, every value is kept.
		double each = Math.max(1, list.length * 1.0 / subsamples);
		int last = -1;
		for (double d=0;d<list.length;d+=each) {
			int c = (int) d;
			if (last != c) {
				addValue(list[c]);
				last = c;
			}
		}
	}

	@Override
	public double getGeometricMean() {
		return geomean;
	}

	@Override
	public double getKurtosis() {
		return kurtosis;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public double getMean() {
		return mean;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public long getN() {
		return n;
	}

	@Override
	public double getPercentile(double p) {
		// This finds the value stored for exactly this p, so p must equal one of the percentile
		// values given to the constructor.
		return percentiles.get(p);
	}

	@Override
	public double getSkewness() {
		return skewness;
	}

	@Override
	public double getStandardDeviation() {
		return stdev;
	}

	@Override
	public double getSum() {
		return sum;
	}

	@Override
	public double getSumsq() {
		return sumsq;
	}

	@Override
	public double getVariance() {
		return variance;
	}
}
