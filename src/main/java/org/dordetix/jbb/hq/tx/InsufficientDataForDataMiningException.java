/*
 * A checked exception that adds nothing beyond a fixed serial version ID.
 */
package org.dordetix.jbb.hq.tx;

public class InsufficientDataForDataMiningException extends Exception {
    private static final long serialVersionUID = -7826930373654631691L;
}
