package org.dordetix.jbb.core.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.random.NotRandom;
import org.junit.After;
import org.junit.Test;

/**
 * Scheduled tasks run while enabled, stop when disabled, replaced or removed, and with DELAY
 * spacing never overlap.
 */
public class TaskSchedulerTest {

    private static final NotRandom ONE_MS = new NotRandom(TimeUnit.MILLISECONDS.toNanos(1));

    static class Task implements ScheduledTask {
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        final AtomicInteger cleanups = new AtomicInteger();
        final long sleepMs;

        Task(long sleepMs) {
            this.sleepMs = sleepMs;
        }

        @Override
        public Runnable getRunTask() {
            return () -> {
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                running.decrementAndGet();
                runs.incrementAndGet();
            };
        }

        @Override
        public void cleanup() {
            cleanups.incrementAndGet();
        }

        void awaitRuns(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (runs.get() < count && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertTrue("runs " + runs.get(), runs.get() >= count);
        }

        /** Asserts that no run starts over a while once the runs in flight are done. */
        void assertStopped() throws InterruptedException {
            Thread.sleep(200);
            int before = runs.get();
            Thread.sleep(100);
            assertEquals(before, runs.get());
        }
    }

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    @Test
    public void disabledReplacedAndRemovedTasksStopRunning() throws InterruptedException {
        for (SchedulerType type : new SchedulerType[] {SchedulerType.SINGLE_LOOP_TIMER, SchedulerType.PLL}) {
            JbbProperties.getInstance().setPropValue("specjbb.txinjector.scheduler", type.name());
            Scheduler scheduler = SchedulerFactory.getScheduler("test", type.name());
            try {
                Task task = new Task(0);
                scheduler.register(task, ONE_MS, DelayType.RATE);
                scheduler.enable(task);
                task.awaitRuns(3);
                scheduler.disable(task);
                scheduler.zap();
                task.assertStopped();

                scheduler.enable(task);
                task.awaitRuns(task.runs.get() + 3);
                scheduler.register(task, ONE_MS, DelayType.RATE);
                task.assertStopped();

                scheduler.enable(task);
                task.awaitRuns(task.runs.get() + 3);
                scheduler.remove(task);
                task.assertStopped();
                assertEquals(1, task.cleanups.get());
            } finally {
                scheduler.shutdown();
            }
        }
    }

    @Test
    public void delaySpacedRunsNeverOverlap() throws InterruptedException {
        Scheduler scheduler = SchedulerFactory.getScheduler("test", "delay");
        try {
            Task task = new Task(20);
            scheduler.register(task, ONE_MS, DelayType.DELAY);
            scheduler.enable(task);
            task.awaitRuns(5);
            assertEquals(1, task.maxRunning.get());
        } finally {
            scheduler.shutdown();
        }
    }
}
