/*
 * Contract for a map from each key to a collection of values: puts of one or many values, removal
 * of one value, several values or a key's whole collection, and a Map view.
 */
package org.dordetix.jbb.core.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MultiMap<K, V> {

    void clear();

    Collection<V> get(K key);

    boolean isEmpty();

    Set<K> keySet();

    void put(K k, V v);

    void putAll(MultiMap<K,V> mm);

    void putAll(K k, Iterable<V> values);

    boolean remove(Object k, Object value);

    public boolean remove(K k, Collection<V> values);

    Collection<V> removeAll(K k);

    int size();

    Iterable<V> values();

    Map<K, Collection<V>> asMap();

}
