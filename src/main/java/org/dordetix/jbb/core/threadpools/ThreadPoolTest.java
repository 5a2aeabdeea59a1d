/*
 * Runs the same batch round trip against each ThreadPoolType. For each type a named pool is
 * created and started. Batches of growing size are then submitted through enqueueBatch to a Target
 * handler. The test waits on each batch's future and checks that every response carries the UUID
 * of the request at the same index, and shuts the pool down at the end.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.response.ErrorResponse;

public class ThreadPoolTest {

    @Test
    public void testMultiJUC() throws ExecutionException, InterruptedException {
        testWith(ThreadPoolType.MULTI_JUC);
    }

    @Test
    public void testFJP() throws ExecutionException, InterruptedException {
        testWith(ThreadPoolType.FORK_JOIN);
    }

    @Test
    public void testSingleQueue() throws ExecutionException, InterruptedException {
        testWith(ThreadPoolType.SINGLE_JUC_QUEUE);
    }

    @Test
    public void testSingleSync() throws ExecutionException, InterruptedException {
        testWith(ThreadPoolType.SINGLE_JUC_SYNC);
    }

    @Test
    public void testStaticFJP() throws ExecutionException, InterruptedException {
        testWith(ThreadPoolType.STATIC_FORK_JOIN);
    }

    public void testWith(ThreadPoolType type) throws ExecutionException, InterruptedException {
        Multipool pool = ThreadPoolFactory.newPool("Test", type);
        pool.start();

        // Batch sizes run from a single request up to tens of thousands.
        int[] sizes = new int[] {1, 3, 11, 43, 67, 113, 523, 5001, 60011, 72012};

        for (int size: sizes) {
            List<TestRequest> requests = new ArrayList<>();
            for (int c = 0; c < size; c++) {
                requests.add(new TestRequest());
            }
            // Integer.MIN_VALUE is passed as the tier; Target ignores the tier.
            Future<List<Response>> future = pool.enqueueBatch(Integer.MIN_VALUE, new Target(), requests);
            // get blocks until the pool completes the future for the whole batch.
            List<Response> responses = future.get();
            for (int c = 0; c < size; c++) {
                TestRequest request = requests.get(c);
                Response response = responses.get(c);
                // Responses that are not TestResponse, such as an ErrorResponse from Target, are
                // skipped, so ids are compared only for matching types; pairing by index requires
                // responses to come back in request order.
                if (response instanceof TestResponse) {
                    Assert.assertEquals(request.getId(), ((TestResponse)response).getId());
                }
            }
        }

        pool.shutdown();
    }

    /**
     * Echoes a TestRequest's id in a new TestResponse; any other incoming message gets an
     * ErrorResponse.
     */
    public static class Target implements ExecutionHandler {

        @Override
        public Outgoing execute(int tier, Incoming incoming) throws TransactionException {
            if (incoming instanceof TestRequest) {
                return new TestResponse(((TestRequest)incoming).getId());
            }
            return new ErrorResponse("Error");
        }
    }

    public static class TestRequest extends AbstractRequest {
        /**
         * Generated serialUID.
         */
        private static final long serialVersionUID = 2523650684479510477L;
        private final UUID id;

        public TestRequest() {
            // A random UUID per request lets the test match each response to its request.
            this.id = UUID.randomUUID();
        }

        public UUID getId() {
            return id;
        }
    }

    public static class TestResponse extends AbstractResponse {

        /**
         * Generated serialUID.
         */
        private static final long serialVersionUID = -6802213669707961778L;

        private final UUID id;

        public TestResponse(UUID id) {
            this.id = id;
        }

        public UUID getId() {
            return id;
        }
    }


}
