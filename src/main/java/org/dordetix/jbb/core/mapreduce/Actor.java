package org.dordetix.jbb.core.mapreduce;

/**
 * type of T Defines input type. type of E Defines output type.
 */
public interface Actor<T, E> {

    /**
     * Implementations may throw any checked exception, so callers have to handle the general
     * Exception type.
     */
    E act(T rawData) throws Exception;

}
