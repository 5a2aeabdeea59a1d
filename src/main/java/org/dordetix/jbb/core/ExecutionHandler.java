package org.dordetix.jbb.core;

import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.tx.TransactionException;

/**
 * Executes single incoming items; the thread pools call it once for every element of a batch.
 */
public interface ExecutionHandler {

    /**
     * Executes one incoming item on the given tier.
     *
     * @param tier tier the item is executed on
     * @param incoming request or message to execute
     * @return outcome of the execution
     * @throws TransactionException if the execution fails
     */
    Outgoing execute(int tier, Incoming incoming) throws TransactionException;
}
