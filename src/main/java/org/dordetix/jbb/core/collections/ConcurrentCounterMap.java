package org.dordetix.jbb.core.collections;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.dordetix.jbb.core.counters.Counter;

/**
 * Thread-safe map of counters created on first use. Counters compare by value, so two maps are
 * equal when they hold the same counts, also after serialization.
 */
public class ConcurrentCounterMap<K> extends ConcurrentCreateHashMap<K, Counter> {

    private static final long serialVersionUID = 1L;

    public ConcurrentCounterMap() {
        super(AtomicCounter::new);
    }

    private static final class AtomicCounter implements Counter, Serializable {

        private static final long serialVersionUID = 1L;
        private static final AtomicLongFieldUpdater<AtomicCounter> VALUE =
                AtomicLongFieldUpdater.newUpdater(AtomicCounter.class, "value");

        private volatile long value;

        @Override
        public void inc(long count) {
            VALUE.addAndGet(this, count);
        }

        @Override
        public long get() {
            return value;
        }

        @Override
        public void reset() {
            value = 0;
        }

        @Override
        public long getAndReset() {
            return VALUE.getAndSet(this, 0);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AtomicCounter && ((AtomicCounter) o).value == value;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(value);
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
