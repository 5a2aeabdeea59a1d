package org.dordetix.jbb.core.collections;

import java.util.concurrent.ConcurrentHashMap;

import org.dordetix.jbb.util.InstanceFactory;

/**
 * ConcurrentHashMap whose getOrCreate builds a missing value with the factory; concurrent callers
 * for the same key all get the one value that was stored.
 */
public class ConcurrentCreateHashMap<K, V> extends ConcurrentHashMap<K, V> implements CreateMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final InstanceFactory<V> factory;

    public ConcurrentCreateHashMap(InstanceFactory<V> factory) {
        this.factory = factory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V getOrCreate(Object key) {
        // A plain get first skips the bin locking of computeIfAbsent when the value is already
        // there. ConcurrentHashMap never holds null, so null here means missing.
        V value = get(key);
        // A factory that returns null stores nothing, so the next call builds again.
        return value != null ? value : computeIfAbsent((K) key, k -> factory.getInstance());
    }
}
