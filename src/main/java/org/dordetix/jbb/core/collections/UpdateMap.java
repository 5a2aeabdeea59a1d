/*
 * Adds to CreateMap an update that takes a key, a step value and a BinaryFunction.
 */
package org.dordetix.jbb.core.collections;

public interface UpdateMap<K, V> extends CreateMap<K, V> {

    public void update(K key, V step, BinaryFunction<V> mix);
}
