package org.dordetix.jbb.core.collections;

import java.util.HashMap;

import org.dordetix.jbb.util.InstanceFactory;

/**
 * HashMap whose getOrCreate builds a missing value with the factory and stores it; not thread-safe.
 */
public class CreateHashMap<K, V> extends HashMap<K, V> implements CreateMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final InstanceFactory<V> factory;

    public CreateHashMap(InstanceFactory<V> factory) {
        this.factory = factory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V getOrCreate(Object key) {
        // A factory that returns null stores nothing, so the next call for the key runs the
        // factory again.
        return computeIfAbsent((K) key, k -> factory.getInstance());
    }
}
