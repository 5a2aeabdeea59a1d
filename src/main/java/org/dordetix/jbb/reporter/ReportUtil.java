/*
 * Non-instantiable holder with no members besides its private constructor.
 */
package org.dordetix.jbb.reporter;

public class ReportUtil {

    private ReportUtil() {}
}
