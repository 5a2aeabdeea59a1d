package org.dordetix.jbb.core.collections.sampling;

import java.util.Collection;
import java.util.List;

/**
 * Buffer keeping a sample of the elements put into it.
 *
 * @param <T> type
 */
public interface SamplingBuffer<T>
{

	/**
	 * Adds one element; the element may not be kept if the buffer only samples.
	 */
	void put(T v);

	void putAll(Collection<T> elements);

	int size();

	List<T> snapshot();

    T get();
}
