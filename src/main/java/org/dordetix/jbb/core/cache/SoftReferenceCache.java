package org.dordetix.jbb.core.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe cache whose values the garbage collector may drop when memory runs short; a dropped
 * value reads as a miss. The contents are not serialized: a restored cache starts empty.
 */
public class SoftReferenceCache<K, V> implements Serializable {
    private static final long serialVersionUID = -2319470522785432131L;

    /**
     * Transient, and field initializers do not run on deserialization, so readObject must recreate
     * the map.
     */
    private transient ConcurrentMap<K, SoftReference<V>> map = new ConcurrentHashMap<>();

    /**
     * The cached value, or null on a miss.
     */
    public V get(K key) {
        SoftReference<V> ref = map.get(key);
        if (ref == null) {
            return null;
        }
        V value = ref.get();
        if (value == null) {
            // The two-argument remove drops only this cleared reference, not a value another
            // thread has put in the meantime.
            map.remove(key, ref);
        }
        return value;
    }

    public void put(K key, V value) {
        map.put(key, new SoftReference<>(value));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        map = new ConcurrentHashMap<>();
    }
}
