/*
 * Single-method function that maps one value of type T to a result of type E.
 */
package org.dordetix.jbb.core.collections;

public interface UnaryFunction<T, E> {

    public E apply(T obj);
}
