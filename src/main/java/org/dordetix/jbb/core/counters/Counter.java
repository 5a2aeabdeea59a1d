package org.dordetix.jbb.core.counters;

/**
 * Interface to counters that are used through counters service
 *
 */
public interface Counter {
	/**
	 * Increase counter (do not add less that 0, implementation is not required
	 * to support such usage)
	 * 
	 * @param count
	 *            amount to add
	 */
	void inc(long count);

	/**
	 * Get current value of counter
	 * 
	 * @return current value of counter
	 */
	long get();

	/**
	 * Reset counter back to 0
	 */
	void reset();

	/**
	 * Get value and reset counter in one operation
	 * 
	 * @return value that counter had just before resetting
	 */
	long getAndReset();
}
