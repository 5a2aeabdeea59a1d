/*
 * Handles an advertisement-remove request: it asks the storage's advertisement agent for an issued
 * advertisement and stops that one in the storage's advertisement set. The answer is OK in every
 * case.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.advertisement.IssuedAdvertisement;
import org.dordetix.jbb.sm.tx.request.AdvertisementRemoveRequest;

/**
 * Ends the oldest running advertisement; with none running there is nothing to do.
 */
public class AdvertisementRemoveTransaction extends AbstractTransaction {
    private final SM sm;

    public AdvertisementRemoveTransaction(SM sm, AdvertisementRemoveRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        // Polling returns the advertisement to end, or null when none is running.
        IssuedAdvertisement advertisement = sm.getStorage().getAdvertisementAgent().pollIssuedAdvertisement(ctx);
        if (advertisement != null) {
            sm.getStorage().getAdvertisements().stop(advertisement);
        }
        // OK is returned whether or not anything was stopped, so the caller cannot tell the two
        // cases apart.
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "AdvertisementRemoveTx: sm=" + sm.getName();
    }
}
