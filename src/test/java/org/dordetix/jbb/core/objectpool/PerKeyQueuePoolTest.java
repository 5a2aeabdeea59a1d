package org.dordetix.jbb.core.objectpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The pool caps the live objects per key, blocking acquirers at the cap until an object is
 * released or destroyed, and frees the slot of an object the factory failed to make.
 */
public class PerKeyQueuePoolTest {

    static final class K implements PoolKey {
    }

    static final class Obj implements Poolable {
        boolean disposed;

        @Override
        public void dispose() {
            disposed = true;
        }
    }

    static final class Factory implements ObjectFactory<K, Obj> {
        final AtomicInteger made = new AtomicInteger();
        final AtomicBoolean failNext = new AtomicBoolean();

        @Override
        public Obj get(K key) throws PoolException {
            if (failNext.getAndSet(false)) {
                throw new PoolException("cannot connect");
            }
            made.incrementAndGet();
            return new Obj();
        }

        @Override
        public void shutdown() {
        }
    }

    private static CompletableFuture<Obj> acquireAsync(PerKeyQueuePool<K, Obj> pool, K key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return pool.acquire(key);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void assertBlocked(CompletableFuture<Obj> future) throws Exception {
        try {
            future.get(100, TimeUnit.MILLISECONDS);
            fail("acquire did not block at the limit");
        } catch (TimeoutException e) {
            // expected
        }
    }

    @Test
    public void acquireBlocksAtTheLimitUntilReleaseOrDestroy() throws Exception {
        Factory factory = new Factory();
        PerKeyQueuePool<K, Obj> pool = new PerKeyQueuePool<>(factory, 2);
        K key = new K();
        Obj a = pool.acquire(key);
        Obj b = pool.acquire(key);
        assertNotNull(pool.acquire(new K()));

        CompletableFuture<Obj> waiting = acquireAsync(pool, key);
        assertBlocked(waiting);
        pool.release(key, a);
        assertSame(a, waiting.get(10, TimeUnit.SECONDS));

        waiting = acquireAsync(pool, key);
        assertBlocked(waiting);
        pool.destroy(key, b);
        assertTrue(b.disposed);
        Obj made = waiting.get(10, TimeUnit.SECONDS);
        assertTrue(made != a && made != b);
        assertEquals(4, factory.made.get());
    }

    @Test
    public void failedCreationFreesItsSlot() throws Exception {
        Factory factory = new Factory();
        PerKeyQueuePool<K, Obj> pool = new PerKeyQueuePool<>(factory, 1);
        K key = new K();
        factory.failNext.set(true);
        try {
            pool.acquire(key);
            fail();
        } catch (PoolException e) {
            // expected
        }
        Obj obj = acquireAsync(pool, key).get(10, TimeUnit.SECONDS);
        pool.release(key, obj);
        pool.shutdown();
        assertTrue(obj.disposed);
    }
}
