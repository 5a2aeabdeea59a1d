package org.dordetix.jbb.core.objectpool;

import org.dordetix.jbb.core.Measurable;

/**
 * @param T
 *            is an objects pool type
 * @param K
 *            is a key that should be inherited from PoolKey
 * @see ObjectFactory
 * @see PoolKey
 * 
 *      acquire() method is a blocking call
 */
public interface ObjectPool<K, T> extends Measurable {
    /**
     * blocking call until pool has an object
     * 
     * @return instance of T
     */
    T acquire(K key) throws PoolException, InterruptedException;

    /**
     * Hands an instance back to the pool under the same key it was acquired with.
     */
    void release(K key, T instance);


    /**
     * If the instance is not valid, then it is destroyed.
     *
     * <p> Otherwise: the two following scenarios may happen: <LI> If free room
     * in pool exists instance is pushed backed to pool, and can be used for a
     * later
     * {@link #acquire}. </LI> <LI> Otherwise the instance is destroyed.</LI>
     *
     * This operation may be blocking if needed, for an example if instance to
     * be returned to pool is not valid anymore, and destruction must be called.
     *
     * @param instance
     */
    void destroy(K key, T instance);

    /**
     * destroy all created pool objects
     */
    void shutdown();
}
