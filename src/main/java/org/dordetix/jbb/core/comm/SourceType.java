package org.dordetix.jbb.core.comm;

/**
 * Type of request source.
 * 
 */
public enum SourceType {
	/**
	 * Used when the source is not known.
	 */
	UNKNOWN,
	TXINJECTOR,
	BACKEND,
	CONTROLLER,
	HQ,
	SM,
	SP
}
