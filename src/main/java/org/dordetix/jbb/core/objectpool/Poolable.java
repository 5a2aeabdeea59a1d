package org.dordetix.jbb.core.objectpool;

/**
 * 
 *         This interface is implemented by all the objects that can be placed
 *         in Object Pool
 */
public interface Poolable {

    /**
     * clean up contents
     */
    void dispose();

}
