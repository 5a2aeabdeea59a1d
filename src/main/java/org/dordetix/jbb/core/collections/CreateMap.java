/*
 * Extends Map with one extra lookup, getOrCreate, which accepts any Object as key.
 */
package org.dordetix.jbb.core.collections;

import java.util.Map;

public interface CreateMap<K,V> extends Map<K,V> {
    V getOrCreate(Object key);
}
