/*
 * Keeps the multimap in a TreeMap from each key to its value collection. It exposes that tree's
 * navigation through a read-only view, null-safe first and last keys, and the tree's comparator.
 */
package org.dordetix.jbb.core.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * MultiMap with keys kept in natural order.
 */
public class TreeMultiMap<K, V> extends AbstractMultiMap<K, V> implements NavigableMultiMap<K, V> {

    private static final long serialVersionUID = 1L;

    public TreeMultiMap() {
        super(new TreeMap<>());
    }

    private NavigableMap<K, Collection<V>> tree() {
        // Relies on the backing map being the TreeMap that the constructor hands to the
        // superclass.
        return (NavigableMap<K, Collection<V>>) map;
    }

    @Override
    public NavigableMap<K, Collection<V>> asNavigableMap() {
        return Collections.unmodifiableNavigableMap(tree());
    }

    @Override
    public K firstKey() {
        // Returns null on an empty map, where TreeMap.firstKey would throw NoSuchElementException.
        return map.isEmpty() ? null : tree().firstKey();
    }

    @Override
    public K lastKey() {
        return map.isEmpty() ? null : tree().lastKey();
    }

    @Override
    public Comparator<? super K> comparator() {
        // This is null, because the TreeMap was built without a comparator, which means natural
        // key order.
        return tree().comparator();
    }
}
