/*
 * Declares a batch executor that combines execution handling, connection-client and measurement
 * roles, and exposes its entity type, transaction executor and a shutdown call.
 */
package org.dordetix.jbb.core.executor;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.core.tx.TransactionExecutor;

public interface BatchExecutor extends ExecutionHandler, ConnectionClient, Measurable {

    EntityType getType();

    TransactionExecutor getTransactionExecutor();

    void shutdown();
}
