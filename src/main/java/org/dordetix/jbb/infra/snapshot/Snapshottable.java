package org.dordetix.jbb.infra.snapshot;

import java.io.Serializable;

/**
 * Generic operations on data managed by JBB.
 */
public interface Snapshottable extends Serializable {

    /**
     * Prepares data before making snapshot. Might involve cache flushing or another useful steps that aim to leave
     * execution engine in consistent state
     */
    void preSnapshot();

    /**
     * Returns database to execution mode. Might involve cache stubbing, warmup or other routines
     */
    void postSnapshot();

    /**
     * Recreate non-transient state after snapshot recovery
     */
    void postRecover();
}
