/*
 * Selects the reference strength EntryFactory uses to hold each managed lock.
 */
package org.dordetix.jbb.core.locks;

public enum LockRefType {
	STRONG, SOFT, WEAK
}
