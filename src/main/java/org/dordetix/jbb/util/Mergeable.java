package org.dordetix.jbb.util;

import java.io.Serializable;
import java.util.Collection;

/**
 * This class is supposed to accept another instances of the same class and merge itself with them.
 * 
 */
public interface Mergeable<T> extends Serializable {
    /**
     * Resets the accumulated state
     */
    void reset();

    /**
     * Merges the given instances into this one
     * @param others instances to merge with
     */
    void mergeAll(Collection<T> others);
}
