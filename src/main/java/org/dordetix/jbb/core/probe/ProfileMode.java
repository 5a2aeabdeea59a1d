/*
 * Three profiling modes: intrusive, non-intrusive, or profiling turned off.
 */
package org.dordetix.jbb.core.probe;

public enum ProfileMode {
    INTRUSIVE, NON_INTRUSIVE, DISABLED
}
