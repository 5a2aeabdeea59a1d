/*
 * TransactionException subtype that only forwards its message to the superclass; its type alone
 * marks a wrong unreserve.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.tx.TransactionException;

public class IncorrectUnreserveException extends TransactionException {
    private static final long serialVersionUID = -8227041075559455278L;
    public IncorrectUnreserveException(String message) {
        super(message);
    }
}
