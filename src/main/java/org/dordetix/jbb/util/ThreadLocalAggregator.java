/*
 * Gives each thread its own Mergeable instance and merges them on demand into a fresh aggregate.
 * RecordingFactory registers each instance under a weak key for its thread, so a collected
 * thread's key lands on the queue. The next drain then folds that thread's instance into one
 * drained accumulator and removes it from the map. getAggregate merges the live instances plus
 * drained into a new factory instance. reset clears drained and resets each live instance in
 * place.
 */
package org.dordetix.jbb.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadLocalAggregator<T extends Mergeable> {

	private final InstanceFactory<T> factory;
	private final RecordingFactory<T> recordingFactory;
	/**
	 * This runs on a thread's first get, so each thread's instance is created and registered once,
	 * on first use.
	 */
	private final ThreadLocal<T> locals = new ThreadLocal<T>() {
		@Override
		protected T initialValue() {
			return recordingFactory.newInstance();
		}
	};

	public ThreadLocalAggregator(InstanceFactory<T> factory) {
		this.factory = factory;
		this.recordingFactory = new RecordingFactory<T>(factory);
	}

	public T getLocal() {
		return locals.get();
	}
	
	public T getAggregate() {
		T instance = factory.getInstance();
		instance.mergeAll(recordingFactory.getInstantiatedList());
		return instance;
	}

	public void reset() {
		recordingFactory.reset();
	}

	private static class WeakKey<T> extends WeakReference<T> {

		private static int hashIndex = 0;
		/**
		 * Each key has its own sequential hash and equality is identity. That lets the key object
		 * taken off the queue still find and remove its entry after its referent has been cleared.
		 */
		private final int hashCode = hashIndex++;

		public WeakKey(T referent, ReferenceQueue<? super T> q) {
			super(referent, q);
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}
		@Override
		public boolean equals(Object obj) {
			return this == obj;
		}
	}

	private class RecordingFactory<T extends Mergeable> {

		private final Lock drainLock = new ReentrantLock();

		private final ReferenceQueue<? super Thread> queue = new ReferenceQueue<>();
		private final InstanceFactory<T> factory;
		private final ConcurrentHashMap<WeakKey<Thread>,T> activeInstances = new ConcurrentHashMap<>();
		// Accumulates the instances of threads that are gone.
		private final T drained;

		public RecordingFactory(InstanceFactory<T> factory) {
			this.factory = factory;
			this.drained = factory.getInstance();
		}

		public T newInstance() {
			T instance = factory.getInstance();
			activeInstances.put(new WeakKey<Thread>(Thread.currentThread(), queue), instance);
			return instance;
		}

		public Collection<T> getInstantiatedList() {
			drain();
			List<T> result = new ArrayList<>(activeInstances.values());
			result.add(drained);
			return result;
		}

		private void drain() {
			// The lock keeps drain and reset from polling the queue or touching drained at the
			// same time.
			drainLock.lock();
			try {
				List<T> deads = new ArrayList<T>();
				WeakKey wk;
				// Each key on the queue belongs to a collected thread. Its instance is taken out
				// of the map and merged into drained below.
				while ((wk = (WeakKey) queue.poll()) != null) {
					T d = activeInstances.remove(wk);
					deads.add(d);
				}
				drained.mergeAll(deads);
			} finally {
				drainLock.unlock();
			}
		}

		public void reset() {
			drainLock.lock();
			try {
				WeakKey wk;
				while ((wk = (WeakKey) queue.poll()) != null) {
					activeInstances.remove(wk);
				}
				drained.reset();
			} finally {
				drainLock.unlock();
			}
			// Live threads keep their map entries, and only the contents of their instances are
			// reset.
			for (T i: activeInstances.values()) {
				i.reset();
			}
		}
	}
}
