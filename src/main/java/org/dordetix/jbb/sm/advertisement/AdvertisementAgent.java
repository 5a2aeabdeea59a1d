/*
 * Declares an advertisement agent's operations: creating an issued advertisement batch for an SM,
 * adding one, polling one back and reserving a slot, each under a transaction context.
 */
package org.dordetix.jbb.sm.advertisement;

import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;

public interface AdvertisementAgent {
    public IssuedAdvertisement createAdvertisementBatch(TransactionContext txContext, SM sm);

    public void addIssuedAdvertisement(TransactionContext txContext, IssuedAdvertisement adBatch);

    public IssuedAdvertisement pollIssuedAdvertisement(TransactionContext txCtx);

    public boolean reserveSlot(TransactionContext txCtx);
}
