package org.dordetix.jbb.core.tx;

/**
 * Base of the business transactions: keeps the context through which a transaction talks to
 * other entities.
 */
public abstract class AbstractTransaction implements Transaction {

    /**
     * Set once at construction; subclasses reach other entities through it.
     */
    protected final TransactionContext ctx;

    protected AbstractTransaction(TransactionContext ctx) {
        this.ctx = ctx;
    }
}
