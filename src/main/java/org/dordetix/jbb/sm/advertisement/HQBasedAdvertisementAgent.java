package org.dordetix.jbb.sm.advertisement;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.tx.request.GetSuggestedAdvertisementRequest;
import org.dordetix.jbb.hq.tx.response.SuggestedAdvertisementResponse;
import org.dordetix.jbb.sm.SM;

/**
 * Advertises what the owning HQ suggests from the supermarket's sales.
 */
public class HQBasedAdvertisementAgent extends AbstractAdvertisementAgent {
    private static final long serialVersionUID = -2575416062283569474L;

    /**
     * The HQ's suggestion, or null when the HQ has no data to suggest from yet.
     */
    @Override
    public IssuedAdvertisement createAdvertisementBatch(TransactionContext txContext, SM sm) {
        // Any response that is not a suggestion, not only the no-data case, ends in null.
        Response response = txContext.sendRequest(sm.getOwningHQname(),
                new GetSuggestedAdvertisementRequest(sm.getName()));
        if (response instanceof SuggestedAdvertisementResponse) {
            return ((SuggestedAdvertisementResponse) response).getAdvertisement();
        }
        return null;
    }
}
