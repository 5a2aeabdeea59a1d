/*
 * Runs a Transaction and returns its Response, and is also Measurable.
 */
package org.dordetix.jbb.core.tx;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.comm.Response;

public interface TransactionExecutor extends Measurable {
    public Response execute(Transaction execution) throws TransactionException;
}
