/*
 * Names the two lock manager kinds, matching the Delegate and Profile classes.
 */
package org.dordetix.jbb.core.locks;

public enum LockManagerType {
    DELEGATE,
    PROFILE
}
