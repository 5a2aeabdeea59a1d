/*
 * Generic operation that takes two values of type T and returns a T.
 */
package org.dordetix.jbb.core.collections;

public interface BinaryFunction<T> {
    T apply(final T t1, final T t2);
}
