/*
 * Copies a DescriptiveStatistics' values and estimates percentiles by resampling. Each of iters
 * rounds shuffles the values, takes the leading fraction given by jackknife.ratio (0.9 by
 * default), and records that subset's percentile. getPercentile returns the mean of those
 * estimates, so repeated calls can give different answers.
 */
package org.dordetix.jbb.util.math;

import java.util.Random;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class JackknifeStatistics extends DescriptiveStatistics {

	private static final long serialVersionUID = -3955422375510382752L;
	private static final int JACKKNIFE_ITERS = Integer.getInteger("jackknife.cycles", 100);
	/**
	 * This reads its own property key, separate from the iteration count.
	 */
	private static final double JACKKNIFE_RATIO = Double.valueOf(System.getProperty("jackknife.ratio", "0.9"));
	private final int iters;

	public JackknifeStatistics(DescriptiveStatistics s) {
		this(s, JACKKNIFE_ITERS);
	}

	public JackknifeStatistics(DescriptiveStatistics s, int iters) {
		this.iters = iters;
		for (double d : s.getValues()) {
			addValue(d);
		}
	}

	public StatResult getJackKnifePercentiles(double p) {
		SummaryStatistics r = new SummaryStatistics();
		double[] values = getValues();
		Random rnd = new Random();
		for (int c = 0; c < iters; c++) {
			shuffleArray(values, rnd);
			DescriptiveStatistics s = new DescriptiveStatistics();
			// This takes indices below length*ratio. With 10 values and ratio 0.9 it takes indices
			// 0 to 8, which is nine values.
			for (int i = 0; i < values.length * JACKKNIFE_RATIO; i++) {
				s.addValue(values[i]);
			}
			r.addValue(s.getPercentile(p));
		}
		// Holds the round count plus the mean and standard deviation of the per-round percentiles.
		return new StatResult(r.getN(), r.getMean(), r.getStandardDeviation());
	}

	@Override
	public double getPercentile(double p) {
		return getJackKnifePercentiles(p).getMean();
	}

	private void shuffleArray(double[] values, Random rnd) {
		// Each position swaps with a position chosen uniformly from the later ones, c+1 to the
		// end, so no element stays where it was.
		for (int c = 0; c < values.length - 1; c++) {
			int index = c + 1 + rnd.nextInt(values.length - c - 1);
			double t = values[c];
			values[c] = values[index];
			values[index] = t;
		}
	}
}
