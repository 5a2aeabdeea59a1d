/*
 * Static numeric helpers for relative comparison, averaging, summing, digit splitting and rounding
 * up.
 */
package org.dordetix.jbb.util.math;

import java.util.Collection;
import java.util.List;

public class MathUtil {
	/**
	 * Values with an absolute magnitude below this are treated as zero.
	 */
	private static final double DOUBLE_THRESHOLD = 0.001;

	/**
	 * The difference is taken relative to each value in turn, and both must be under accuracy. For
	 * example, 100 and 105 give 0.05 and about 0.0476, so accuracy 0.05 fails.
	 */
	public static boolean equals(double v1, double v2, double accuracy) {
		double discrepancy1 = Math.abs(v1 - v2) / v1;
		double discrepancy2 = Math.abs(v1 - v2) / v2;

		return discrepancy1 < accuracy && discrepancy2 < accuracy;
	}

	public static double getDiscrepancy(double v1, double v2) {
		// This is the larger relative difference, positive when v1 > v2. For example, 110 and 100
		// give max(0.0909, 0.1) = 0.1.
		return Math.max(Math.abs(v1 - v2) / v1, Math.abs(v1 - v2) / v2) * Math.signum(v1 - v2);
	}

	public static Double average(List<Double> data) {
		double average = 0.0;
		for (Double d : data) {
			average += d;
		}
		return average / data.size();
	}

	/**
	 * Splits value into digits in the given base, least significant first. For example, 123 in
	 * base 10 gives [3, 2, 1], and any value at or below zero gives [0].
	 */
	public static int[] divideToPowers(int value, int base) {
		if (value <= 0) {
			return new int[] { 0 };
		}
		int size = 1;
		for (int rest = value / base; rest > 0; rest /= base) {
			size++;
		}
		int[] result = new int[size];
		int curPower = (int) Math.pow(base, size - 1);

		for (int c = size; c > 0; c--) {
			int curDigit = value / curPower;
			value -= curDigit * curPower;
			result[c - 1] = curDigit;
			curPower /= base;
		}
		return result;
	}

	public static int compare(double x1, double x2, double accuracy) {
		// Values equal within accuracy give 0. Otherwise the larger value orders first, returning
		// -1.
		return equals(x1, x2, accuracy) ? 0 : (x1 > x2) ? -1 : 1;
	}

	public static long sum(Collection<Long> values) {
		Long result = 0L;
		for (Long value : values) {
			result += value;
		}
		return result;
	}

	/**
	 * Rounds up to a multiple of granularity. For example, ceil(7, 5) is 10 and ceil(10, 5) stays
	 * 10.
	 */
	public static int ceil(int value, int granularity) {
		if (value % granularity == 0) {
			return value;
		}
		int p = value / granularity;
		return (p + 1) * granularity;
	}

	public static boolean isZero(double value) {
		return Math.abs(value) < DOUBLE_THRESHOLD;
	}
}
