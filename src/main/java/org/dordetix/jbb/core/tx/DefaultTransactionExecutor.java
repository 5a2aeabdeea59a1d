package org.dordetix.jbb.core.tx;

import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.tx.response.FailedResponse;
import org.dordetix.jbb.core.tx.response.FailedTransactionResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Runs transactions, turns a TransactionException into a FailedTransactionResponse, and counts
 * successes, failures, time and the transactions in flight per transaction class under
 * {@code transactions.}. Each transaction is logged when transaction logging is on.
 */
public class DefaultTransactionExecutor implements TransactionExecutor {

    private static final Logger LOGGER = Logger.getLogger(DefaultTransactionExecutor.class.getName());

    private final boolean logging = JbbProperties.getInstance().isTransactionLoggingEnabled();

    /**
     * Volatile so a probe set by instrument is seen by the worker threads; the empty probe lets
     * execute run before instrument is called.
     */
    private volatile Probe probe = new EmptyProbe();

    @Override
    public Response execute(Transaction transaction) {
        // Counted up before and down in finally, so a runtime exception still leaves the in-flight
        // count right; that exception then propagates with nothing else counted.
        probe.countType("transactions.inflight", transaction);
        long start = System.nanoTime();
        Response response;
        try {
            response = transaction.execute();
        } catch (TransactionException e) {
            response = new FailedTransactionResponse(e);
        } finally {
            probe.countType("transactions.inflight", transaction, -1);
        }
        long time = System.nanoTime() - start;
        // Any FailedResponse counts as failed, whether the transaction returned it or it was made
        // from the exception.
        probe.countType(response instanceof FailedResponse ? "transactions.failed" : "transactions.success", transaction);
        // Failed transactions add their time too.
        probe.countType("transactions.time", transaction, time);
        if (logging) {
            LOGGER.info(transaction.getClass().getSimpleName() + " answered " + response + " in " + time + " ns");
        }
        return response;
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
    }

    /**
     * The counters are kept up to date on every transaction, so there is nothing to sample.
     */
    @Override
    public void sample() {
    }
}
