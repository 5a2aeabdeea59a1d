/*
 * TransactionException subtype that only forwards its message to the superclass; its type alone
 * marks customer profile failures.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.tx.TransactionException;

public class CustomerProfileException extends TransactionException {
    private static final long serialVersionUID = -7718229870812523936L;

    public CustomerProfileException(String message) {
        super(message);
    }
}
