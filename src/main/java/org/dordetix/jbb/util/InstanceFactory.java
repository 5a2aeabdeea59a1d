package org.dordetix.jbb.util;

import java.io.Serializable;

/**
 * This class is supposed to be used to transfer objects from one JVM to another.
 * 
 */
public interface InstanceFactory<T> extends Serializable {
    /**
     * Creates instance of the object reconstruction is implemented for
     */
    T getInstance();
}
