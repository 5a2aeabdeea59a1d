/*
 * Maps the advertisement-remove request onto AdvertisementRemoveTransaction for whichever
 * supermarket receives it.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.AdvertisementRemoveTransaction;

/**
 * Ends the oldest advertisement of the supermarket, if any.
 */
@XmlRootElement
public class AdvertisementRemoveRequest extends AbstractServiceTxInjectorRequest {
    private static final long serialVersionUID = 1625066226040898335L;

    /**
     * Each call makes a new transaction bound to the given SM and context; this class adds no
     * fields of its own.
     */
    @Override
    public Transaction getTransaction(SM sm, TransactionContext ctx) {
        return new AdvertisementRemoveTransaction(sm, this, ctx);
    }

    @Override
    public String toString() {
        return "Advertisement Remove";
    }
}
