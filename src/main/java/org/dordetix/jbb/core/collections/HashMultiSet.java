package org.dordetix.jbb.core.collections;

import java.util.HashMap;

/**
 * MultiSet over a HashMap; not thread-safe.
 */
public class HashMultiSet<E> extends AbstractMultiSet<E> {

    private static final long serialVersionUID = 1L;

    public HashMultiSet() {
        // Element iteration order follows the HashMap and is unspecified.
        super(new HashMap<>());
    }
}
