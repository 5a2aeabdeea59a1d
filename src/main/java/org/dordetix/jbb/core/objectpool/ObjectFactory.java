package org.dordetix.jbb.core.objectpool;

/**
 * @param T
 *            object type
 * @param K
 *            of all objects in pool
 */
public interface ObjectFactory<K extends PoolKey, T extends Poolable> {

    /**
     * Returns the pooled object for the given key, and may block, which is why it can throw
     * InterruptedException.
     */
    T get(K key) throws PoolException, InterruptedException;

    /**
     * must deallocate all created pool objects
     */
    public void shutdown();

}
