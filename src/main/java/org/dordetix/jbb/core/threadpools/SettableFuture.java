package org.dordetix.jbb.core.threadpools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by whoever holds it: {@link #set} gives the result, {@link #setException}
 * makes {@link #get} throw an ExecutionException with that cause. Only the first completion
 * counts.
 */
public class SettableFuture<T> implements Future<T> {

    /**
     * complete and completeExceptionally ignore every call after the first, which gives the rule
     * that only the first completion counts.
     */
    private final CompletableFuture<T> result = new CompletableFuture<>();

    public void set(T value) {
        result.complete(value);
    }

    public void setException(Throwable t) {
        result.completeExceptionally(t);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling completes the future with a CancellationException, so a later set is ignored.
        return result.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return result.isCancelled();
    }

    @Override
    public boolean isDone() {
        return result.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return result.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return result.get(timeout, unit);
    }
}
