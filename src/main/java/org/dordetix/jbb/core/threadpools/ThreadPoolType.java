package org.dordetix.jbb.core.threadpools;

/**
 * Kinds of worker pools a tier can run on.
 */
public enum ThreadPoolType {
    /**
     * FORK_JOIN halves batches; STATIC_FORK_JOIN cuts them into fixed sub-batches.
     */
    FORK_JOIN,
    STATIC_FORK_JOIN,
    MULTI_JUC,
    SINGLE_JUC_QUEUE,
    SINGLE_JUC_SYNC,
}
