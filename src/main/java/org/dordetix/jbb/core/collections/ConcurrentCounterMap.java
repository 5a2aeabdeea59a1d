package org.dordetix.jbb.core.collections;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.LongAdder;

import org.dordetix.jbb.core.counters.Counter;
import org.dordetix.jbb.core.counters.CounterType;
import org.dordetix.jbb.core.counters.ThreadLocalCounter;
import org.dordetix.jbb.util.InstanceFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Thread-safe map of counters of the configured type, created on first use. Both thread-hashed
 * types are a LongAdder, whose cells are padded against false sharing and number at most the
 * processor count rounded up to a power of two. Atomic and thread-hashed counters compare by value,
 * so two maps of them are equal when they hold the same counts, also after serialization;
 * thread-local counters do not.
 */
public class ConcurrentCounterMap<K> extends ConcurrentCreateHashMap<K, Counter> {

    private static final long serialVersionUID = 1L;

    public ConcurrentCounterMap() {
        // The counter type is read once, when the map is built; changing the property later does
        // not affect existing maps.
        super(factoryFor(JbbProperties.getInstance().getCounterType()));
    }

    private static InstanceFactory<Counter> factoryFor(CounterType type) {
        switch (type) {
        case ATOMIC:
            return AtomicCounter::new;
        case THREAD_LOCAL:
            return ThreadLocalCounter::new;
        // Every other type, including both thread-hashed ones, gets a LongAdder.
        default:
            return AdderCounter::new;
        }
    }

    private abstract static class ValueCounter implements Counter, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean equals(Object o) {
            // Matches any ValueCounter subclass, so an atomic and an adder counter with the same
            // count are equal; hashCode uses the same value.
            return o instanceof ValueCounter && ((ValueCounter) o).get() == get();
        }

        @Override
        public int hashCode() {
            return Long.hashCode(get());
        }

        @Override
        public String toString() {
            return String.valueOf(get());
        }
    }

    private static final class AtomicCounter extends ValueCounter {

        private static final long serialVersionUID = 1L;
        /**
         * The updater finds the field by name and requires it to be a volatile long; renaming it
         * or changing its type fails class initialization.
         */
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
    }

    /**
     * Not atomic: increments made during getAndReset may be lost.
     */
    private static final class AdderCounter extends ValueCounter {

        private static final long serialVersionUID = 1L;

        private final LongAdder value = new LongAdder();

        @Override
        public void inc(long count) {
            value.add(count);
        }

        @Override
        public long get() {
            return value.sum();
        }

        @Override
        public void reset() {
            value.reset();
        }

        @Override
        public long getAndReset() {
            return value.sumThenReset();
        }
    }
}
