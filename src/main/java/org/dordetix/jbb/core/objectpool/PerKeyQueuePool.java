package org.dordetix.jbb.core.objectpool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;

/**
 * Keeps, per key, a queue of idle objects and at most {@code maxPerKey} live ones (idle or handed
 * out). {@link #acquire} takes an idle object, or makes a new one with the factory while the key
 * is below its cap, or else waits until an object is released or destroyed. Thread-safe.
 */
public class PerKeyQueuePool<K extends PoolKey, T extends Poolable> implements ObjectPool<K, T> {

    private final ObjectFactory<K, T> factory;
    private final int maxPerKey;
    /**
     * One Slots per key, created on first use and never removed.
     */
    private final ConcurrentMap<K, Slots<T>> slots = new ConcurrentHashMap<>();
    private volatile Probe probe = new EmptyProbe();

    public PerKeyQueuePool(ObjectFactory<K, T> factory, int maxPerKey) {
        this.factory = factory;
        this.maxPerKey = maxPerKey;
    }

    @Override
    public T acquire(K key) throws PoolException, InterruptedException {
        Slots<T> s = slotsFor(key);
        synchronized (s) {
            // A loop, so spurious wakeups and waiters that lose the race go back to waiting.
            while (s.idle.isEmpty() && s.live >= maxPerKey) {
                s.wait();
            }
            // An idle object is already counted in live, so reusing it leaves the count unchanged.
            if (!s.idle.isEmpty()) {
                return s.idle.poll();
            }
            // The slot is reserved under the lock, so concurrent callers cannot exceed maxPerKey.
            s.live++;
        }
        // The object is made outside the lock, as connecting may take long; its slot is already
        // counted and is freed again if the factory fails.
        boolean made = false;
        try {
            T instance = factory.get(key);
            made = true;
            return instance;
        } finally {
            if (!made) {
                s.free();
            }
        }
    }

    @Override
    public void release(K key, T instance) {
        Slots<T> s = slotsFor(key);
        synchronized (s) {
            // push and poll both work at the head, so the most recently released object is handed
            // out next. live is unchanged.
            s.idle.push(instance);
            // One object became idle, so waking one waiter is enough.
            s.notify();
        }
    }

    @Override
    public void destroy(K key, T instance) {
        try {
            instance.dispose();
        } finally {
            // Runs in finally, so the slot is freed and a waiter woken even if dispose throws.
            slotsFor(key).free();
        }
    }

    /**
     * Disposes the idle objects and shuts the factory down, which deallocates the objects still
     * handed out.
     */
    @Override
    public void shutdown() {
        for (Slots<T> s : slots.values()) {
            synchronized (s) {
                for (T instance : s.idle) {
                    instance.dispose();
                }
                // Only the disposed idle objects leave live. The objects still handed out remain
                // counted.
                s.live -= s.idle.size();
                s.idle.clear();
            }
        }
        factory.shutdown();
    }

    private Slots<T> slotsFor(K key) {
        // computeIfAbsent gives every thread the same Slots, and so the same monitor, for a key.
        return slots.computeIfAbsent(key, k -> new Slots<>());
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
    }

    /**
     * Samples, for every key, "{key}.capacity", the most live objects, and "{key}.busy", those
     * handed out.
     */
    @Override
    public void sample() {
        Probe p = probe;
        for (Map.Entry<K, Slots<T>> e : slots.entrySet()) {
            Slots<T> s = e.getValue();
            synchronized (s) {
                p.sample("{" + e.getKey() + "}.capacity", maxPerKey);
                // Busy objects are the live ones that are not idle.
                p.sample("{" + e.getKey() + "}.busy", s.live - s.idle.size());
            }
        }
    }

    /**
     * The objects of one key; guarded by its own monitor.
     */
    private static class Slots<T> {
        private final Deque<T> idle = new ArrayDeque<>();
        private int live;

        /**
         * Synchronized on the Slots itself, the same monitor that acquire and release lock.
         */
        private synchronized void free() {
            live--;
            notify();
        }
    }
}
