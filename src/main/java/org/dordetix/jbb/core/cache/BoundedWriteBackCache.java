package org.dordetix.jbb.core.cache;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache of at most bound entries that holds the current copy of each value: changes
 * stay in the cache until the entry is evicted, and the caller must then write the evicted entry
 * back to its owner. The least recently used entry is evicted first.
 */
public class BoundedWriteBackCache<K, V> implements Serializable {
    private static final long serialVersionUID = 4805416305418574316L;

    private final int bound;
    /**
     * Access order: get and put both move an entry to the tail, so the head is always the least
     * recently used entry.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);

    public BoundedWriteBackCache(int bound) {
        if (bound < 1) {
            throw new IllegalArgumentException("Bound must be positive: " + bound);
        }
        this.bound = bound;
    }

    /**
     * The cached value, or null on a miss.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    /**
     * Caches the value; if that overflows the cache, evicts the least recently used entry.
     *
     * @return the evicted entry, which the caller must write back, or null
     */
    public synchronized Map.Entry<K, V> put(K key, V value) {
        map.put(key, value);
        // Replacing the value of a key already cached never grows the map, so it never evicts.
        if (map.size() <= bound) {
            return null;
        }
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        Map.Entry<K, V> eldest = it.next();
        it.remove();
        // Returned as an immutable copy, so setValue on it cannot reach the cache.
        return new AbstractMap.SimpleImmutableEntry<>(eldest);
    }
}
