/*
 * A single-valued function of one real argument.
 */
package org.dordetix.jbb.util.math;

public interface Function {
	public abstract double compute(double x);
}
