package org.dordetix.jbb.core.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.util.random.SpecRandom;

/**
 * Runs every enabled task again and again, spaced by delays in nanoseconds drawn from the task's
 * random: with RATE each run is due one delay after the previous one was due, with DELAY one delay
 * after the previous run has completed. When a run is due, the task is asked for its run task, which
 * then runs on the workers, or on the timer thread when there are no workers. The timer is either a
 * scheduled executor or, without timer threads, a queue that a quartz of its own checks on every tick.
 * <p>
 * Disabling or removing a task makes its pending runs void; {@link #zap()} then drops them.
 */
class TaskScheduler implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(TaskScheduler.class.getName());

    private final Map<ScheduledTask, Entry> entries = new ConcurrentHashMap<>();
    private final ScheduledThreadPoolExecutor timer;
    private final Quartz quartz;
    private final DelayQueue<Shot> shots = new DelayQueue<>();
    private final ExecutorService workers;

    /**
     * @param timerThreads threads of the timer, 0 for a quartz timer ticking at the given rate
     * @param quartzRate ticks per second of the quartz timer
     * @param workers executor of the runs, null to run them on the timer thread
     */
    TaskScheduler(String name, int timerThreads, int quartzRate, ExecutorService workers) {
        this.workers = workers;
        // Once the scheduler shuts down, the timer and the workers drop the runs still handed to
        // them, so a task that is firing just then ends without an error.
        if (workers instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) workers).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        }
        if (timerThreads > 0) {
            timer = new ScheduledThreadPoolExecutor(timerThreads, SpecThreadFactory.newFactory(name + "-timer", true));
            // Cancelled runs leave the timer queue at once rather than at their due time.
            timer.setRemoveOnCancelPolicy(true);
            timer.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
            quartz = null;
        } else {
            timer = null;
            // poll returns only expired shots, earliest first; they run on the quartz thread, so a
            // slow run delays later ticks.
            quartz = new Quartz(quartzRate, () -> {
                Shot shot;
                while ((shot = shots.poll()) != null) {
                    shot.run();
                }
            });
            quartz.start();
        }
    }

    @Override
    public void register(ScheduledTask task, SpecRandom randomDelay, DelayType delayType) {
        // The new entry starts disabled until enable; the replaced one is disabled so its pending
        // runs become void.
        Entry replaced = entries.put(task, new Entry(task, randomDelay, delayType));
        if (replaced != null) {
            replaced.disable();
        }
    }

    @Override
    public void remove(ScheduledTask task) {
        Entry entry = entries.remove(task);
        if (entry != null) {
            entry.disable();
            // cleanup is called only for a task that was registered.
            task.cleanup();
        }
    }

    @Override
    public void enable(ScheduledTask task) {
        Entry entry = entries.get(task);
        if (entry != null) {
            entry.enable();
        }
    }

    @Override
    public void disable(ScheduledTask task) {
        Entry entry = entries.get(task);
        if (entry != null) {
            entry.disable();
        }
    }

    @Override
    public void zap() {
        if (timer != null) {
            timer.purge();
        }
        // Only the quartz timer puts shots in this queue; void ones are dropped, live ones stay.
        shots.removeIf(shot -> !shot.isLive());
        if (workers instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) workers).getQueue().removeIf(run -> run instanceof Shot && !((Shot) run).isLive());
        }
    }

    @Override
    public void shutdown() {
        if (timer != null) {
            // shutdownNow drops runs not yet started and interrupts the running ones.
            timer.shutdownNow();
        } else {
            quartz.stop();
        }
        if (workers != null) {
            workers.shutdownNow();
        }
    }

    /**
     * A pending run of an entry, or its pending timer event. It is void once its entry is disabled
     * after it was made.
     */
    private static final class Shot implements Runnable, Delayed {
        private final Entry entry;
        private final int generation;
        private final Runnable action;
        private final long dueNsec;

        Shot(Entry entry, int generation, Runnable action, long dueNsec) {
            this.entry = entry;
            this.generation = generation;
            this.action = action;
            this.dueNsec = dueNsec;
        }

        boolean isLive() {
            return entry.isLive(generation);
        }

        @Override
        public void run() {
            if (isLive()) {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Scheduled task failed", e);
                }
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(dueNsec - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            // The cast holds because the queue holds only Shots.
            return Long.compare(dueNsec, ((Shot) other).dueNsec);
        }
    }

    private final class Entry {
        private final ScheduledTask task;
        private final SpecRandom random;
        private final DelayType delayType;
        private volatile boolean enabled;
        /**
         * Read by isLive without the lock, hence volatile.
         */
        private volatile int generation;
        private volatile Future<?> pending;
        /**
         * With RATE this advances one delay per run from the enable time: delays 5 and 3 ms give
         * runs due at 5 and 8 ms.
         */
        private long dueNsec;

        Entry(ScheduledTask task, SpecRandom random, DelayType delayType) {
            this.task = task;
            this.random = random;
            this.delayType = delayType;
        }

        boolean isLive(int generation) {
            return enabled && this.generation == generation;
        }

        synchronized void enable() {
            if (!enabled) {
                enabled = true;
                // A new generation voids every shot made before, even ones already queued.
                generation++;
                dueNsec = System.nanoTime();
                scheduleNext(generation);
            }
        }

        synchronized void disable() {
            enabled = false;
            if (pending != null) {
                // A run that is already executing is not interrupted and completes.
                pending.cancel(false);
            }
        }

        private void scheduleNext(final int generation) {
            // A delay of zero or less makes the run due at once.
            dueNsec += random.nextLong();
            Shot shot = new Shot(this, generation, () -> fire(generation), dueNsec);
            if (timer != null) {
                // The delay is measured from now to the due time, so time already spent is not
                // added again.
                pending = timer.schedule(shot, dueNsec - System.nanoTime(), TimeUnit.NANOSECONDS);
            } else {
                shots.add(shot);
            }
        }

        private void fire(final int generation) {
            final Runnable run = task.getRunTask();
            Runnable action = run;
            if (delayType == DelayType.RATE) {
                // The next run is scheduled before this one executes, so with workers runs overlap
                // when one lasts longer than the delay.
                scheduleNext(generation);
            } else {
                action = () -> {
                    try {
                        run.run();
                    } finally {
                        // Locks the entry, as enable and disable do, so a disable seen here ends
                        // the chain.
                        synchronized (this) {
                            if (isLive(generation)) {
                                // The next run counts from completion: a run ending at 20 ms with
                                // a delay of 5 is due at 25 ms.
                                dueNsec = System.nanoTime();
                                scheduleNext(generation);
                            }
                        }
                    }
                };
            }
            // A shot of its own, so a disable between the timer event and the worker start voids
            // the run too.
            Shot shot = new Shot(this, generation, action, dueNsec);
            if (workers != null) {
                workers.execute(shot);
            } else {
                // Without workers, the run executes on the timer or quartz thread.
                shot.run();
            }
        }
    }
}
