/*
 * Runs the advertisement agent's steps in a fixed order: reserve a slot, build a batch, then
 * record it. After that it starts the advertisement in the storage and raises the hotness of its
 * barcodes. The response carries false if either of the first two steps yields nothing, and true
 * otherwise. The request passed to the constructor is not kept.
 */
package org.dordetix.jbb.sm.tx;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgent;
import org.dordetix.jbb.sm.advertisement.IssuedAdvertisement;
import org.dordetix.jbb.sm.tx.request.AdvertisementIssueRequest;
import org.dordetix.jbb.sm.tx.response.AdvertisementIssueResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Starts a new advertisement, if the advertisement agent has room for one and something to
 * advertise; some of the advertised products become hot.
 */
public class AdvertisementIssueTransaction extends AbstractTransaction {
    private final SM sm;

    public AdvertisementIssueTransaction(SM sm, AdvertisementIssueRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        AdvertisementAgent agent = sm.getStorage().getAdvertisementAgent();
        // Without a slot nothing else runs, so the advertisements and hotness stay as they were.
        if (!agent.reserveSlot(ctx)) {
            return new AdvertisementIssueResponse(false);
        }
        IssuedAdvertisement advertisement = agent.createAdvertisementBatch(ctx, sm);
        // A null batch ends the transaction here, before anything is recorded or started.
        if (advertisement == null) {
            return new AdvertisementIssueResponse(false);
        }
        agent.addIssuedAdvertisement(ctx, advertisement);
        sm.getStorage().getAdvertisements().start(advertisement);
        // Runs only after the advertisement has started; it passes all of its barcodes and the
        // configured advertisement hotness to the SM.
        sm.updateHotness(advertisement.getBarcodes(), JbbProperties.getInstance().getHotnessAdvertisement());
        return new AdvertisementIssueResponse(true);
    }

    @Override
    public String toString() {
        return "AdvertisementIssueTx: sm=" + sm.getName();
    }
}
