/*
 * Stress-tests ThreadLocalCounter over 100 rounds. Each round starts 500 threads, each adding 1 to
 * a shared counter 10,000 times, joins them, and checks the running total. Before each check it
 * requests a garbage collection. It times only the counter.get call and prints the per-round and
 * cumulative times to standard error.
 */
package org.dordetix.jbb.util;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.counters.ThreadLocalCounter;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;

public class ThreadLocalCounterTest {

	private static final int SIZE = 10 * 1000;
	private static final int GROUPS = 100;
	private static final int THREADS = 500;

	@Test
	public void test() {
		StopWatch global = TimeFactory.getStopwatch();
		StopWatch st = TimeFactory.getStopwatch();
		ThreadLocalCounter counter = new ThreadLocalCounter();
		for (int g=0;g<GROUPS;g++) {
			Thread[] threads = new Thread[THREADS];
			for (int t = 0; t < THREADS; t++) {
				threads[t] = new Thread(new CounterTask(counter));
				threads[t].start();
			}
			for (int t = 0; t < threads.length; t++) {
				try {
					threads[t].join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			// Asking for a collection before the stopwatch starts keeps that work out of the
			// measured read.
			System.gc();
			st.reset();
			
			global.start();
			st.start();
			// Counts carry over between rounds, so after round g the total is (g+1)*500*10000, for
			// example 5,000,000 after the first round. The 1L makes the arithmetic long.
			Assert.assertEquals(1L * (g+1) * THREADS * SIZE, counter.get());
			global.stop();
			st.stop();
			System.err.println((g+1) * THREADS + " threads, time spent getting value = " + st.getElapsedMsecs() + " msecs");
		}
		System.err.println("Total time spent getting value = " + global.getElapsedMsecs() + " msecs");
	}

	public static class CounterTask implements Runnable {
		private final ThreadLocalCounter counter;

		public CounterTask(ThreadLocalCounter counter) {
			this.counter = counter;
		}

		@Override
		public void run() {
			for (int c = 0; c < SIZE; c++) {
				counter.inc(1);
			}
		}
	}
}
