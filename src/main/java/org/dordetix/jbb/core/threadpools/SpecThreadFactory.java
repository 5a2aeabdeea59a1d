/*
 * Builds threads that carry a factory-wide name prefix plus a running number, with a fixed
 * priority and daemon flag. The shorter newFactory overloads fill in normal priority and, in the
 * one-argument form, non-daemon threads.
 */
package org.dordetix.jbb.core.threadpools;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "&lt;name&gt;-&lt;n&gt;", with n counting from 1 per factory, so thread dumps
 * show which component owns a thread.
 */
public class SpecThreadFactory implements ThreadFactory {

    private final String name;
    private final int priority;
    private final boolean daemon;
    /**
     * Shared by all threads of one factory. incrementAndGet numbers the first thread 1 and keeps
     * numbers unique across concurrent calls.
     */
    private final AtomicInteger count = new AtomicInteger();

    private SpecThreadFactory(String name, int priority, boolean daemon) {
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
    }

    /**
     * Non-daemon threads of normal priority.
     */
    public static ThreadFactory newFactory(String name) {
        return newFactory(name, false);
    }

    public static ThreadFactory newFactory(String name, boolean daemon) {
        return newFactory(name, Thread.NORM_PRIORITY, daemon);
    }

    public static ThreadFactory newFactory(String name, int priority, boolean daemon) {
        return new SpecThreadFactory(name, priority, daemon);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        // setPriority throws IllegalArgumentException for a value outside Thread.MIN_PRIORITY to
        // Thread.MAX_PRIORITY, so a bad priority shows up only when the first thread is made.
        thread.setPriority(priority);
        return thread;
    }
}
