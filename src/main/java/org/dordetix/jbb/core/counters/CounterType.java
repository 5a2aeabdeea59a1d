/*
 * Lists the selectable counter implementation kinds; this enum defines only the constant names.
 */
package org.dordetix.jbb.core.counters;

public enum CounterType {
 ATOMIC,
 THREAD_LOCAL,
 THREAD_HASHED,
 THREAD_HASHED_PADDED;
}
