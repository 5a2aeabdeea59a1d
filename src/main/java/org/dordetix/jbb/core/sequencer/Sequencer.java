package org.dordetix.jbb.core.sequencer;

/**
 * An interface to generate unique sequence on elements. Each call to {@link #next()} generate a new unique element.
 *
 */
public interface Sequencer<T> {
    /**
     * Returns a new unique element.
     * @return a new unique element.
     */
    public T next();
}
