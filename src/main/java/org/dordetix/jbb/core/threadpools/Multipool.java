package org.dordetix.jbb.core.threadpools;

/**
 * A Pool that is made up of other pools.
 */
public interface Multipool extends Pool {
    /**
     * Adds a {@link Pool} instance to this multipool.
     * @param pool A {@link Pool} instance to add
     */
    public void addPool(Pool pool);
}
