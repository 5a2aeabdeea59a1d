package org.dordetix.jbb.core.collections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe MultiSet over a ConcurrentHashMap: count updates and setCount are atomic per element.
 */
public class ConcurrentHashMultiSet<E> extends AbstractMultiSet<E> {

    private static final long serialVersionUID = 1L;

    public ConcurrentHashMultiSet() {
        // The per-element atomicity of this set comes from this concurrent backing map.
        super(new ConcurrentHashMap<>());
    }
}
