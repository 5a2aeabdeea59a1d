package org.dordetix.jbb.core.locks;

import java.util.concurrent.locks.Lock;

import org.dordetix.jbb.core.Measurable;

/**
 * Hands out locks by key. Repeated requests for the same key return the
 * same lock as long as it is still referenced.
 */
public interface LockManager<K> extends Measurable {
	/**
	 * The shown implementations are backed by ConcurrentHashMap and throw NullPointerException for
	 * a null key.
	 */
	Lock getLock(K key);
}
