package org.dordetix.jbb.util;

/**
 * Holds the benchmark version label strings.
 */
public class Version {
	/**
	 * Current benchmark version.
	 */
	public static final String BENCHMARK_VERSION = "1.03";
	

	/**
	 * Current benchmark version date.
	 */
	public static final String BENCHMARK_VERSION_DATE = "Nov 14, 2019";
	
	}
