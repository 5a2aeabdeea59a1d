package org.dordetix.jbb.core.objectpool;

/**
 *         This interface is implemented by all the objects that will be used
 *         for accessing the objects in Object Pool
 */
public interface PoolKey {

}
