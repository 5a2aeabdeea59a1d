package org.dordetix.jbb.core.collections;

import java.util.HashMap;

/**
 * MultiMap over a HashMap; compared by value, and Serializable so it can travel inside business
 * objects.
 */
public class HashMultiMap<K, V> extends AbstractMultiMap<K, V> {

    private static final long serialVersionUID = 1L;

    public HashMultiMap() {
        // A HashMap leaves key order unspecified; TreeMultiMap keeps keys ordered.
        super(new HashMap<>());
    }
}
