package org.dordetix.jbb.core.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MultiMap keeping, per key, a list of its values in insertion order, duplicates included. A key
 * is present only while it has at least one value. The map type decides the key order.
 */
abstract class AbstractMultiMap<K, V> implements MultiMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    protected final Map<K, Collection<V>> map;

    protected AbstractMultiMap(Map<K, Collection<V>> map) {
        this.map = map;
    }

    @Override
    public void clear() {
        map.clear();
    }

    /**
     * Never null: a key without values gives an empty collection.
     */
    @Override
    public Collection<V> get(K key) {
        // A read-only view: it follows later puts under the key, but not once the key has been
        // removed and added again.
        Collection<V> values = map.get(key);
        return values == null ? Collections.<V>emptyList() : Collections.unmodifiableCollection(values);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public void put(K k, V v) {
        // The list is created with the first value, which keeps the rule that a present key has
        // values.
        map.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
    }

    @Override
    public void putAll(MultiMap<K, V> mm) {
        for (K k : mm.keySet()) {
            putAll(k, mm.get(k));
        }
    }

    @Override
    public void putAll(K k, Iterable<V> values) {
        for (V v : values) {
            put(k, v);
        }
    }

    /**
     * Removes one occurrence of the value.
     */
    @Override
    public boolean remove(Object k, Object value) {
        Collection<V> values = map.get(k);
        // Collection.remove drops only the first equal value, so each duplicate needs its own
        // call.
        if (values == null || !values.remove(value)) {
            return false;
        }
        // Dropping the emptied key keeps isEmpty and keySet consistent with size.
        if (values.isEmpty()) {
            map.remove(k);
        }
        return true;
    }

    /**
     * Removes one occurrence of each given value; true if anything was removed.
     */
    @Override
    public boolean remove(K k, Collection<V> values) {
        boolean changed = false;
        for (V v : values) {
            changed |= remove(k, v);
        }
        return changed;
    }

    @Override
    public Collection<V> removeAll(K k) {
        // Returns the removed list itself, which the map no longer holds.
        Collection<V> values = map.remove(k);
        return values == null ? Collections.<V>emptyList() : values;
    }

    /**
     * Number of key-value pairs.
     */
    @Override
    public int size() {
        int size = 0;
        for (Collection<V> values : map.values()) {
            size += values.size();
        }
        return size;
    }

    /**
     * A snapshot of all values, key by key.
     */
    @Override
    public Iterable<V> values() {
        List<V> all = new ArrayList<>();
        for (Collection<V> values : map.values()) {
            all.addAll(values);
        }
        return all;
    }

    @Override
    public Map<K, Collection<V>> asMap() {
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same class, so multimaps with equal contents but different map types are
        // unequal.
        return o != null && o.getClass() == getClass() && map.equals(((AbstractMultiMap<?, ?>) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
