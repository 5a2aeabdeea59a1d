/*
 * Drives a minimal AbstractBatchExecutor whose execute picks OkTx or FailingTx from the Job's flag
 * and hands it to the inherited transaction executor. One test instruments it with a non-intrusive
 * probe and checks the per-request responses and the success and failure counts per transaction
 * class. The other shuts the executor down before a batch under each thread pool type and expects
 * an ErrorResponse for every request.
 */
package org.dordetix.jbb.core.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.probe.ProbeFactory;
import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.core.threadpools.ThreadPoolType;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.FailedTransactionResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Test;

/**
 * A batch executor runs each request's transaction, maps a failing transaction to a failure
 * response and counts it, and answers with errors once its pool is gone.
 */
public class BatchExecutorTest {

    static class Job extends AbstractRequest {
        private static final long serialVersionUID = 1L;
        final boolean fail;

        Job(boolean fail) {
            this.fail = fail;
        }
    }

    static class OkTx implements Transaction {
        @Override
        public Response execute() {
            return new OkResponse();
        }
    }

    static class FailingTx implements Transaction {
        @Override
        public Response execute() throws TransactionException {
            // A checked TransactionException, which the test expects to come back as a
            // FailedTransactionResponse rather than escape handle.
            throw new TransactionException("out of stock");
        }
    }

    static class Executor extends AbstractBatchExecutor {
        Executor(String name) {
            super(EntityType.DUMMY, name);
        }

        @Override
        public Outgoing execute(int tier, Incoming incoming) {
            // The cast holds only because every request sent in these tests is a Job.
            return getTransactionExecutor().execute(((Job) incoming).fail ? new FailingTx() : new OkTx());
        }
    }

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    @Test
    public void failingTransactionMapsToFailureResponseAndIsCounted() {
        Executor executor = new Executor("Exec");
        try {
            Probe probe = ProbeFactory.getProbe(ProfileMode.NON_INTRUSIVE);
            // The probe is attached before handle so the counts read below are recorded on it.
            executor.instrument(probe);
            List<Request> requests = Arrays.<Request>asList(new Job(false), new Job(true), new Job(true));
            // Responses come back in request order: one OK, then two failures.
            List<Response> responses = executor.handle("sender", requests, 0, 1);
            assertTrue(responses.get(0) instanceof OkResponse);
            assertTrue(responses.get(1) instanceof FailedTransactionResponse);
            assertTrue(responses.get(2) instanceof FailedTransactionResponse);
            Map<String, Object> stats = probe.get();
            // Stats are keyed by outcome and transaction class name, with Long values, hence 1L
            // and 2L.
            assertEquals(1L, stats.get("transactions.success.OkTx"));
            assertEquals(2L, stats.get("transactions.failed.FailingTx"));
        } finally {
            // Shut down in finally so the executor's pool is released even when an assertion
            // fails.
            executor.shutdown();
        }
    }

    @Test
    public void executorWhosePoolIsShutAnswersEveryRequestWithAnError() {
        for (ThreadPoolType type : ThreadPoolType.values()) {
            // The pool type is set before the executor is built, so each iteration runs a
            // different pool.
            JbbProperties.getInstance().setPropValue("specjbb.threadPoolType", type.name());
            Executor executor = new Executor("Stopped");
            // Shut down before any request, so handle finds no pool to run on.
            executor.shutdown();
            List<Response> responses = executor.handle("sender", Arrays.<Request>asList(new Job(false), new Job(false)), 0, 1);
            assertEquals(type.toString(), 2, responses.size());
            assertTrue(type.toString(), responses.get(0) instanceof ErrorResponse && responses.get(1) instanceof ErrorResponse);
        }
    }
}
