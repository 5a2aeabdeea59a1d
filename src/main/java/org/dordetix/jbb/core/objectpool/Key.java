package org.dordetix.jbb.core.objectpool;

/**
 * 
 *         Class to abstract the key that will be used to access the object pool
 */
public interface Key<T> {

}
