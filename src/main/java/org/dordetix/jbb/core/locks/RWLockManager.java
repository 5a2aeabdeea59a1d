/*
 * Hands out a ReadWriteLock per key and, as a Measurable, supports probe instrumentation and
 * sampling.
 */
package org.dordetix.jbb.core.locks;

import java.util.concurrent.locks.ReadWriteLock;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.probe.Probe;

public interface RWLockManager<K> extends Measurable {
    ReadWriteLock getRWLock(K key);


	@Override
	void instrument(Probe probe);
	@Override
	void sample();
}
