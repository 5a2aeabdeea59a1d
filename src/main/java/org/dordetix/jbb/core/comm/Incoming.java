package org.dordetix.jbb.core.comm;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sp.SP;

/**
 * All incoming communication requests should extend this type.
 * 
 */
public interface Incoming extends Transportable {
    /**
     * Whether this item is durable or transient.
     * @return true if durable
     */
    boolean isDurable();
    
    /**
     * Returns the transaction for this item.
     * 
     * @param element sm
     * @param ctx context
     * @return transaction
     */
    Transaction getTransaction(SM element, TransactionContext ctx);

    /**
     * See {@link #getTransaction(org.dordetix.jbb.sm.SM, org.dordetix.jbb.core.tx.TransactionContext)}.
     * 
     * @param element HQ
     * @param ctx context
     * @return transaction
     */
	Transaction getTransaction(HQ element, TransactionContext ctx);

    /**
     * See {@link #getTransaction(org.dordetix.jbb.sm.SM, org.dordetix.jbb.core.tx.TransactionContext)}.
     * 
     * @param element SP
     * @param ctx context
     * @return transaction
     */
	Transaction getTransaction(SP element, TransactionContext ctx);

    /**
     * See {@link #getTransaction(org.dordetix.jbb.sm.SM, org.dordetix.jbb.core.tx.TransactionContext)}.
     * 
     * @param element OF
     * @param ctx context
     * @return transaction
     */
	Transaction getTransaction(OrderFulfillment element, TransactionContext ctx);
}
