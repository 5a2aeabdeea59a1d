/*
 * Holds one value per thread. A thread that never called put gets the shared constructor value.
 */
package org.dordetix.jbb.util;

public class ThreadLocalSink<T> {

	private ThreadLocal<T> sinks = new ThreadLocal<T>() {
		@Override
		protected T initialValue() {
			return initialValue;
		}

	};

	private final T initialValue;

	public ThreadLocalSink(T initialValue) {
		this.initialValue = initialValue;
	}

	public void put(T value) {
		sinks.set(value);
	}

	public T get() {
		return sinks.get();
	}
}
