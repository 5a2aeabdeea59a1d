/*
 * Ignored JUnit test that checks how closely a Driver meets a requested injection rate and splits
 * it by weight across targets. doTest registers one counting client per weight on the master
 * interconnect, starts the driver at the given rate and waits one second. It then samples the
 * clients every second for a hundred iterations, printing per-target and total rates against the
 * expected values to standard error. The accuracy checks are printed, not asserted.
 */
package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.Interconnect;
import org.dordetix.jbb.core.comm.InterconnectFactory;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.counters.ThreadLocalCounter;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.txinjector.Driver;
import org.dordetix.jbb.infra.txinjector.MixedRequestGenerator;
import org.dordetix.jbb.infra.txinjector.TxInjectorPerfromanceDataCollector;
import org.dordetix.jbb.util.math.MathUtil;

@Ignore
public class DriverTest {

    /**
     * Passed to MathUtil.equals as the tolerance when comparing actual and expected rates.
     */
    private static final double TARGET_ACCURACY = 0.03;
    private static final int DURATION_MSEC = 1000;
    private static final int ITERATIONS = 100;

    private Interconnect ic;

    @Before
    public void setUp() {
        // Each test gets the master interconnect; tearDown shuts down all interconnects so runs do
        // not share links.
        ic = InterconnectFactory.getMaster();
    }

    @After
    public void tearDown() {
        InterconnectFactory.shutdownAll();
    }

    public void doTest(float ir, int... weights) throws InterruptedException {
        Driver driver = new Driver("driver", new TxInjectorPerfromanceDataCollector());
        ic.addLink(driver);
        
        SampleRequestGenerator generator = new SampleRequestGenerator(BusinessRequestName.DUMMY);
        CountingConnectionClient[] clients = new CountingConnectionClient[weights.length];

        // Weights are summed as a long so each target's expected share can be derived later.
        long weightSum = 0;
        for (int c = 0; c < weights.length; c++) {
            clients[c] = new CountingConnectionClient("Target" + c);
            ic.addLink(clients[c]);

            driver.registerMixed("Target" + c, generator, weights[c]);
            weightSum += weights[c];
        }
        driver.start();
        driver.adjustIR(ir);

        //wait to start
        TimeUnit.MILLISECONDS.sleep(DURATION_MSEC);

        double sum = 0;
        long[] countBefore = new long[weights.length];
        long[] countAfter = new long[weights.length];
        double[] ops = new double[weights.length];
        // The stopwatch and baseline counts are taken once, so each iteration reports the average
        // rate since this point, not the rate of the last second.
        StopWatch stopWatch = TimeFactory.getStopwatch();
        stopWatch.start();
        for (int c = 0; c < weights.length; c++) {
            countBefore[c] = clients[c].counter.get();
        }
        for (int i = 0; i < ITERATIONS; i++) {
            TimeUnit.MILLISECONDS.sleep(DURATION_MSEC);
            for (int c = 0; c < weights.length; c++) {
                countAfter[c] = clients[c].counter.get();
            }
            long elapsedNsecs = stopWatch.getElapsedNsecs();
            sum = 0;
            for (int c = 0; c < weights.length; c++) {
                // Requests per second; for example, 2500 requests over 2.5e9 elapsed nanoseconds
                // gives 1000.
                ops[c] = 1.0d * (countAfter[c] - countBefore[c]) * TimeUnit.SECONDS.toNanos(1) / elapsedNsecs;
                sum += ops[c];
            }
            System.err.println(Arrays.toString(ops) + " = " + sum);
            System.err.println("Iteration " + (i + 1) + "; IR: expected = " + ir + ", actual = " + sum + ", passed target accuracy = " + MathUtil.equals(sum, ir, TARGET_ACCURACY));
        }

        for (int c = 0; c < weights.length; c++) {
            // The expected share is ir times weight over weightSum; with ir 1000 and weights 1,
            // 10, 100, the third target expects 1000 times 100 over 111, about 900.9.
            double expected = ir * 1.0d * weights[c] / weightSum;
            double actual = ops[c];
            System.err.println("Weight: expected = " + expected + ", actual = " + actual + ", passed target accuracy = " + MathUtil.equals(actual, expected, TARGET_ACCURACY));
        }
        // The printed totals come from the last iteration.
        System.err.println("IR: expected = " + ir + ", actual = " + sum + ", passed target accuracy = " + MathUtil.equals(sum, ir, TARGET_ACCURACY));
        driver.stop();
    }

    public void doTest(float ir) throws InterruptedException {
        // Runs six weight mixes per rate: one target, equal weights, skewed weights and a
        // sixteen-target mix.
        doTest(ir, 1);
        doTest(ir, 1, 1);
        doTest(ir, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        doTest(ir, 1, 10);
        doTest(ir, 1, 10, 100);
        doTest(ir, 1000, 1000, 5000, 5000, 3500, 3500, 265, 265, 10, 10, 100, 100, 100, 100, 25, 25);
    }

    /**
     * Each test method runs the same suite at one rate, from 1 to 100000 requests per second.
     */
    @Test
    public void test1() throws InterruptedException {
        doTest(1);
    }

    @Test
    public void test100000() throws InterruptedException {
        doTest(100000);
    }

    @Test
    public void test10000() throws InterruptedException {
        doTest(10000);
    }

    @Test
    public void test1000() throws InterruptedException {
        doTest(1000);
    }

    @Test
    public void test100() throws InterruptedException {
        doTest(100);
    }

    @Test
    public void test10() throws InterruptedException {
        doTest(10);
    }

    /**
     * Returns a new SampleRequest for both probe and saturate requests; the name is exposed only
     * through getRequestType.
     */
    private static class SampleRequestGenerator implements MixedRequestGenerator {

        private final BusinessRequestName name;

        public SampleRequestGenerator(BusinessRequestName name) {
            this.name = name;
        }

        @Override
        public Request acquireProbeRequest() {
            return new SampleRequest();
        }

        @Override
        public boolean releaseProbeRequest(Request request, Response response) {
            return true;
        }

        @Override
        public Request acquireSaturateRequest() {
            return new SampleRequest();
        }

        @Override
        public BusinessRequestName getRequestType() {
            return name;
        }

		@Override
		public boolean canUsePrepared() {
			return true;
		}
    }

    private static class SampleRequest extends AbstractRequest {

        private static final long serialVersionUID = 8875876281952875509L;

        /**
         * No response is wanted, so CountingConnectionClient returns an empty list for these
         * requests.
         */
        @Override
        public boolean isRequiresResponse() {
            return false;
        }
    }

    private static class CountingConnectionClient extends AbstractConnectionClient {

        /**
         * Incremented by the size of each incoming batch; doTest reads it through get.
         */
        private ThreadLocalCounter counter = new ThreadLocalCounter();

        public CountingConnectionClient(String target) {
            super(target);
        }

        @Override
        public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
            counter.inc(requests.size());
            List<Response> responses = new ArrayList<Response>();
            for (Request request : requests) {
                // Only requests that need a response get an OkResponse.
                if (request.isRequiresResponse()) {
                    responses.add(new OkResponse());
                }
            }
            return responses;
        }
    }
}
