/*
 * Process exit status values: zero for success, one for failure.
 */
package org.dordetix.jbb.util;

public class ExitCode {
    public static final int OK = 0;
    public static final int ERROR = 1;
}
