/*
 * Unchecked exception that carries only a message; as a RuntimeException, callers need not declare
 * or catch it.
 */
package org.dordetix.jbb.core.tx;

public class TransactionException extends RuntimeException{
    /**
     * Generated serialUID.
     */
    private static final long serialVersionUID = 586719337115728000L;

    public TransactionException(String message) {
        super(message);
    }
}
