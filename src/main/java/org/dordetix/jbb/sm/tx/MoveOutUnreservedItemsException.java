/*
 * TransactionException subtype that only forwards its message to the superclass; its type alone
 * marks moving out unreserved items.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.tx.TransactionException;

public class MoveOutUnreservedItemsException extends TransactionException {
    private static final long serialVersionUID = 1761727217137255926L;

    public MoveOutUnreservedItemsException(String message) {
        super(message);
    }
}
