/*
 * Key and value pair; the lock managers treat null from get() as cleared.
 */
package org.dordetix.jbb.core.locks;

public interface Entry<K, V> {

	K getKey();

	V get();
}
