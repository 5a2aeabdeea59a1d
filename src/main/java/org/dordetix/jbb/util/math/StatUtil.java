/*
 * Copies statistics into a ProfileData keyed by short names. The DescriptiveStatistics form
 * records N, sum, mean, min, max, stdev and nine percentiles from 1 to 99. The SummaryStatistics
 * form records only sum, mean, min, max and stdev.
 */
package org.dordetix.jbb.util.math;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.dordetix.jbb.infra.ProfileData;

public class StatUtil {

	private StatUtil() {
	}

	public static ProfileData toStats(DescriptiveStatistics s) {

		ProfileData profileData = new ProfileData();

		profileData.put("N", s.getN());

		profileData.put("sum", s.getSum());
		profileData.put("mean", s.getMean());
		profileData.put("min", s.getMin());
		profileData.put("max", s.getMax());
		profileData.put("stdev", s.getStandardDeviation());

		// Keys use two-digit labels, so percentile 5 is stored as p.05 and percentile 1 as p.01.
		profileData.put("p.01", s.getPercentile(1));
		profileData.put("p.05", s.getPercentile(5));
		profileData.put("p.10", s.getPercentile(10));
		profileData.put("p.30", s.getPercentile(30));
		profileData.put("p.50", s.getPercentile(50));
		profileData.put("p.70", s.getPercentile(70));
		profileData.put("p.90", s.getPercentile(90));
		profileData.put("p.95", s.getPercentile(95));
		profileData.put("p.99", s.getPercentile(99));
		return profileData;
	}

	public static ProfileData toStats(SummaryStatistics s) {
		ProfileData profileData = new ProfileData();
		profileData.put("sum", s.getSum());
		profileData.put("mean", s.getMean());
		profileData.put("min", s.getMin());
		profileData.put("max", s.getMax());
		profileData.put("stdev", s.getStandardDeviation());
		return profileData;
	}
}
