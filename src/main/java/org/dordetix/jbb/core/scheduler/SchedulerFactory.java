package org.dordetix.jbb.core.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Creates the scheduler of the type set in the properties:
 * <ul>
 * <li>SELF_RESUBMIT: a timer with a thread per processor runs every task itself and resubmits it
 * for its next run;</li>
 * <li>SELF_RESUBMIT_QUEUED: the same timer queues the runs for a worker per processor;</li>
 * <li>LOOP_TIMER_QUEUED: a single timer thread queues the runs for a worker per processor;</li>
 * <li>SINGLE_LOOP_TIMER: a single timer thread hands every run to a free worker, or to a new one when
 * all are busy;</li>
 * <li>PLL: a quartz ticking every millisecond starts the due runs, handed to workers as above.</li>
 * </ul>
 */
public final class SchedulerFactory {

    private static final int PLL_TICKS_PER_SEC = 1000;

    private SchedulerFactory() {
    }

    public static Scheduler getScheduler(String owner, String label) {
        String name = owner + "-" + label;
        // Read on every call, so pool sizes follow the processors available now.
        int processors = Runtime.getRuntime().availableProcessors();
        ThreadFactory threads = SpecThreadFactory.newFactory(name + "-worker", true);
        switch (JbbProperties.getInstance().getSchedulerType()) {
            case SELF_RESUBMIT:
                // No workers: every run executes on the timer threads.
                return new TaskScheduler(name, processors, 0, null);
            case SELF_RESUBMIT_QUEUED:
                return new TaskScheduler(name, processors, 0, Executors.newFixedThreadPool(processors, threads));
            case LOOP_TIMER_QUEUED:
                return new TaskScheduler(name, 1, 0, Executors.newFixedThreadPool(processors, threads));
            case PLL:
                // Zero timer threads selects the quartz timer, here ticking 1000 times a second,
                // that is every millisecond.
                return new TaskScheduler(name, 0, PLL_TICKS_PER_SEC, Executors.newCachedThreadPool(threads));
            default:
                // Covers SINGLE_LOOP_TIMER and any other type; the cached pool adds a worker when
                // all are busy.
                return new TaskScheduler(name, 1, 0, Executors.newCachedThreadPool(threads));
        }
    }
}
