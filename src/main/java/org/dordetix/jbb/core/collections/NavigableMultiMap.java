package org.dordetix.jbb.core.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.NavigableMap;

/**
 * A MultiMap whose keys are kept in order, so the lowest and highest keys can be asked for.
 */
public interface NavigableMultiMap<K, V> extends MultiMap<K, V> {
    /**
     * View of the whole multimap as an ordered map from each key to its collection of values.
     */
    NavigableMap<K, Collection<V>> asNavigableMap();
    
    /** Returns the first (lowest) key currently in this map, or null if this map is empty */
    K firstKey();

    /** Returns the last (highest) key currently in this map, or null if this map is empty. */
    K lastKey();

    /** Returns the comparator used to order the elements in this map, or null if this map uses its keys' natural ordering. */
    Comparator<? super K> comparator();

}
