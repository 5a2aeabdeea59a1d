/*
 * TransactionException subtype that only forwards its message to the superclass; its type alone
 * marks insufficient credit.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.tx.TransactionException;

public class NotEnoughCreditException extends TransactionException {
    private static final long serialVersionUID = 5865698832788356061L;

    public NotEnoughCreditException(String message)
    {
        super(message);
    }
}
