package org.dordetix.jbb.core.locks;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Makes the map entries of the lock managers. SOFT and WEAK entries are references registered on
 * the given queue, so a manager finds them there once their value has been collected; a STRONG
 * entry keeps its value and is never queued.
 */
public class EntryFactory<K, V> {

    private final LockRefType type;

    public EntryFactory(LockRefType type) {
        this.type = type;
    }

    public Entry<K, V> newEntry(K key, V value, ReferenceQueue<? super V> queue) {
        // A null type throws NullPointerException. The default case covers STRONG.
        switch (type) {
            case SOFT:
                // Soft values are cleared under memory pressure, and weak ones once nothing else
                // strongly refers to them. After that, get() returns null.
                return new SoftEntry<>(key, value, queue);
            case WEAK:
                return new WeakEntry<>(key, value, queue);
            default:
                return new StrongEntry<>(key, value);
        }
    }

    private static class StrongEntry<K, V> implements Entry<K, V> {
        private final K key;
        private final V value;

        private StrongEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V get() {
            return value;
        }
    }

    private static class SoftEntry<K, V> extends SoftReference<V> implements Entry<K, V> {
        private final K key;

        private SoftEntry(K key, V value, ReferenceQueue<? super V> queue) {
            // Registering the reference on the queue is what lets the manager find this entry
            // after its value is collected.
            super(value, queue);
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }
    }

    private static class WeakEntry<K, V> extends WeakReference<V> implements Entry<K, V> {
        private final K key;

        private WeakEntry(K key, V value, ReferenceQueue<? super V> queue) {
            super(value, queue);
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }
    }
}
