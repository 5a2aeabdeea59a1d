package org.dordetix.jbb.core.mapreduce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Applies an {@link Actor} to many inputs in parallel on a shared pool, sized at first by
 * {@code JbbProperties.getMapReducerPoolSize()}. The calling thread also runs inputs that no
 * worker has started yet, so a map called from inside another map always makes progress.
 */
public class MapReducer {

    private final ThreadPoolExecutor pool;

    public MapReducer() {
        int size = JbbProperties.getInstance().getMapReducerPoolSize();
        // The queue is unbounded, so a running pool queues tasks rather than rejecting them.
        pool = new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                SpecThreadFactory.newFactory("MapReducer", true));
    }

    /**
     * Sets the number of worker threads.
     */
    public synchronized void setParallelism(int parallelism) {
        // The core size may never exceed the maximum, so the order depends on the direction.
        if (parallelism > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(parallelism);
            pool.setCorePoolSize(parallelism);
        } else {
            pool.setCorePoolSize(parallelism);
            pool.setMaximumPoolSize(parallelism);
        }
    }

    /**
     * Runs {@code actor} on every input and returns each input's result. Waits for all inputs,
     * then throws the failure of the first failed input in iteration order, if any.
     */
    public <T, E> Map<T, E> map(Collection<T> inputs, final Actor<T, E> actor) throws Exception {
        List<T> keys = new ArrayList<>();
        List<FutureTask<E>> tasks = new ArrayList<>();
        for (final T input : inputs) {
            FutureTask<E> task = new FutureTask<>(new Callable<E>() {
                @Override
                public E call() throws Exception {
                    return actor.act(input);
                }
            });
            keys.add(input);
            tasks.add(task);
            // Queued before any waiting starts, so workers can pick up tasks while the caller runs
            // the rest.
            pool.execute(task);
        }
        Map<T, E> results = new HashMap<>();
        Throwable failure = null;
        for (int i = 0; i < tasks.size(); i++) {
            FutureTask<E> task = tasks.get(i);
            // Does nothing if a worker has already started the task.
            task.run();
            try {
                // get() waits if a worker is still running the task. Equal inputs share a key, so
                // only one of their results is kept.
                results.put(keys.get(i), task.get());
            } catch (ExecutionException e) {
                // Only the first failure in input order is kept. Every remaining task is still run
                // and waited for.
                if (failure == null) {
                    failure = e.getCause();
                }
            }
        }
        // The cause is rethrown unwrapped. It comes from act, which can throw an Exception or an
        // Error.
        if (failure instanceof Exception) {
            throw (Exception) failure;
        }
        if (failure != null) {
            throw (Error) failure;
        }
        return results;
    }
}
