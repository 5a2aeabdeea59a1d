package org.dordetix.jbb.core.objectpool;

/**
 * Thrown when a pool cannot hand out an object, for example because the factory failed to make
 * one.
 */
public class PoolException extends Exception {

    private static final long serialVersionUID = 1L;

    public PoolException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as the factory's, as the cause for stack traces.
     */
    public PoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
