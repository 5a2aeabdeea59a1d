/*
 * TransactionException subtype that only forwards its message to the superclass; its type alone
 * marks depleted inventory.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.tx.TransactionException;

public class InventoryDepletedException extends TransactionException {
    private static final long serialVersionUID = -3726550949032228822L;
    public InventoryDepletedException(String message) {
        super(message);
    }
}
