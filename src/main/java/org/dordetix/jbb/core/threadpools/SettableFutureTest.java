/*
 * Stress-tests handing results between threads through SettableFuture. Each test starts one worker
 * thread and feeds it tasks through a SynchronousQueue, so put blocks until the worker takes the
 * task. The main thread then blocks on get until the worker completes that future with a value or
 * an exception. The last task is marked terminateAfter, so the worker returns after completing it
 * and its thread ends.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.SynchronousQueue;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;

@ComplianceTest
public class SettableFutureTest {

    /**
     * Number of round trips in the value test; the exception test runs fewer.
     */
    private static final int LIMIT_OK = 10_000_000;
    private static final int LIMIT_EXCEPTION = 100_000;

    @Test
    public void testStress() throws InterruptedException, ExecutionException {
        SynchronousQueue<Task> tasks = new SynchronousQueue<>();
        new Thread(new Worker(tasks)).start();

        for (int c = 0; c < LIMIT_OK; c++) {
            SettableFuture<String> future = new SettableFuture<>();
            tasks.put(new Task(future));
            // get must return exactly the value the worker set; a mismatch fails and reports the
            // loop index.
            Assert.assertEquals("Missing result at " + c, "Result", future.get());
        }
        // Nothing reads this last task's future; it only tells the worker to stop after completing
        // it.
        tasks.put(new Task(new SettableFuture<String>(), true));
    }

    @Test
    public void testStressException() throws InterruptedException, ExecutionException {
        SynchronousQueue<Task> tasks = new SynchronousQueue<>();
        new Thread(new ExceptionInWorker(tasks)).start();

        for (int c = 0; c < LIMIT_EXCEPTION; c++) {
            SettableFuture<String> future = new SettableFuture<>();
            tasks.put(new Task(future));
            try {
                future.get();
                // Reached only if get returned normally, meaning the exception was not delivered
                // to the waiting thread.
                Assert.fail("Should throw exception at " + c);
            } catch (ExecutionException e) {
                // ExecutionException wraps the exception set on the future; any other cause is
                // rethrown and fails the test.
                if (! (e.getCause() instanceof ExpectedRuntimeException)) {
                    throw e;
                }
            }
        }
        tasks.put(new Task(new SettableFuture<String>(), true));
    }

    /**
     * Pairs a future with a flag that tells the worker whether to stop after completing it.
     */
    private static class Task {
        private final SettableFuture<String> future;
        private final boolean terminateAfter;

        private Task(SettableFuture<String> future) {
            this(future, false);
        }

        private Task(SettableFuture<String> future, boolean terminateAfter) {
            this.future = future;
            this.terminateAfter = terminateAfter;
        }

        public void set(String result) {
            future.set(result);
        }

        public boolean isTerminateAfter() {
            return terminateAfter;
        }

        public void setException(Throwable t) {
            future.setException(t);
        }
    }

    private static class Worker implements Runnable {

        private final BlockingQueue<Task> tasks;

        public Worker(BlockingQueue<Task> tasks) {
            this.tasks = tasks;
        }

        @Override
        public void run() {
            try {
                while(true) {
                    Task task;
                    // BlockingQueue.take blocks until a task arrives and does not return null, so
                    // this check does not end the loop; it ends on a terminateAfter task or on
                    // interruption.
                    if ((task = tasks.take()) == null) {
                        break;
                    }
                    task.set("Result");
                    if (task.isTerminateAfter()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                //don't change thread state?
            }
        }
    }

    private static class ExceptionInWorker implements Runnable {

        private final BlockingQueue<Task> tasks;
        /**
         * A single exception instance is reused for every task this worker completes.
         */
        private final Throwable t;

        public ExceptionInWorker(BlockingQueue<Task> tasks) {
            this.tasks = tasks;
            this.t = new ExpectedRuntimeException();
        }

        @Override
        public void run() {
            try {
                while(true) {
                    Task task;
                    if ((task = tasks.take()) == null) {
                        break;
                    }
                    task.setException(t);
                    if (task.isTerminateAfter()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                //don't change thread state?
            }
        }
    }

    private static class ExpectedRuntimeException extends RuntimeException {
        /**
         * Generated serialUID.
         */
        private static final long serialVersionUID = -2703529133460620292L;
    }
}
