/*
 * Measures how close a Quartz comes to a requested firing rate, with handlers that either return
 * at once or sleep 10 ms per fire. Each test starts a Quartz, waits five seconds to warm up,
 * counts fires over a timed ten-second window and prints the expected and measured rates to
 * standard error. Nothing is asserted, and the class is ignored by default.
 */
package org.dordetix.jbb.core.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Ignore;
import org.junit.Test;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.util.math.MathUtil;

@Ignore
public class QuartzTest {
    @Test
    public void test10() throws InterruptedException {
        test(10, new JustHandler());
    }

    @Test
    public void test100() throws InterruptedException {
        test(146, new JustHandler());
    }

    @Test
    public void test1000() throws InterruptedException {
        test(822, new JustHandler());
    }

    @Test
    public void test10000() throws InterruptedException {
        test(9216, new JustHandler());
    }

    @Test
    public void test10_Busy() throws InterruptedException {
        test(10, new BusyHandler());
    }

    @Test
    public void test100_Busy() throws InterruptedException {
        test(146, new BusyHandler());
    }

    @Test
    public void test1000_Busy() throws InterruptedException {
        test(822, new BusyHandler());
    }

    @Test
    public void test10000_Busy() throws InterruptedException {
        test(9216, new BusyHandler());
    }

    public void test(final int expectedRate, final CountingHandler handler) throws InterruptedException {
        Quartz quartz = new Quartz(expectedRate, handler);
        quartz.start();

        StopWatch watch = TimeFactory.getStopwatch();
        // give it a few secs to warm up
        TimeUnit.SECONDS.sleep(5);
        // The stopwatch is reset and restarted after warm-up so that startup fires fall outside
        // the measured window.
        watch.reset();
        watch.start();

        int before = handler.get();
        TimeUnit.SECONDS.sleep(10);
        int after = handler.get();

        watch.stop();
        // Fires per second from the measured milliseconds: 1460 fires over 10000 ms gives 146.0.
        double rate = (1000d * (after - before)) / watch.getElapsedMsecs();

        System.err.println("expected=" + expectedRate + ", actual=" + rate +
                ", achieve target accuracy = " + MathUtil.equals(rate, expectedRate, 0.01));

        quartz.stop();
    }

    private static class JustHandler implements CountingHandler {
        /**
         * Atomic so that counts made on the firing side are visible to the test thread reading
         * them.
         */
        private AtomicInteger counter = new AtomicInteger();

        @Override
        public void fire() {
            counter.incrementAndGet();
        }

        @Override
        public int get() {
            return counter.get();
        }
    }

    private static class BusyHandler implements CountingHandler {
        private AtomicInteger counter = new AtomicInteger();

        @Override
        public void fire() {
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so an interrupted sleep does not hide the
                // interruption; the fire is still counted.
                Thread.currentThread().interrupt();
            }

            counter.incrementAndGet();
        }

        @Override
        public int get() {
            return counter.get();
        }
    }

    /**
     * Lets the test read how many times a handler has fired.
     */
    private interface CountingHandler extends QuartzHandler {
        int get();
    }
}
