package org.dordetix.jbb.core.tx;

import org.dordetix.jbb.core.comm.Response;

/**
 * A single business operation that yields a Response when it is run.
 */
public interface Transaction {
    /**
     * Executes a business transaction.
     * @return {@link Response} of a business transaction.
     * @throws TransactionException if the transaction does not complete successfully.
     */
    public Response execute() throws TransactionException;
}
