/*
 * Immutable holder of a sample count, mean and standard deviation. Only the mean and deviation
 * have getters.
 */
package org.dordetix.jbb.util.math;

import java.io.Serializable;

/**
 * Mean and standard deviation of an estimate over n samples.
 */
public class StatResult implements Serializable {
	private static final long serialVersionUID = 3530658094312651327L;

	private final double n;
	private final double mean;
	private final double stdev;

	public StatResult(double n, double mean, double stdev) {
		this.n = n;
		this.mean = mean;
		this.stdev = stdev;
	}

	public double getMean() {
		return mean;
	}

	public double getStdev() {
		return stdev;
	}

	@Override
	public String toString() {
		// All three fields are doubles, so the count prints with a fraction, e.g. "2.0 +- 0.5 (n =
		// 10.0)".
		return mean + " +- " + stdev + " (n = " + n + ")";
	}
}
