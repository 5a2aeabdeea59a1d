/*
 * Counts co-occurring products for one supermarket: execute fetches receipts and reduces each to a
 * barcode set through DataMining, then hands the sets straight to the pair counter. Unlike the
 * category variant there is no catalogue lookup, so barcodes are counted whether or not the
 * catalogue knows them.
 */
package org.dordetix.jbb.hq.tx;

import java.util.List;
import java.util.Set;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.request.AssociativityOfProductRequest;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;

/**
 * Mines the latest receipts of a supermarket for how often its best-selling products are bought
 * together.
 */
public class AssociativityOfProductTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;
    private final boolean saturate;

    public AssociativityOfProductTransaction(final HQ hq, final AssociativityOfProductRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
        this.saturate = incoming.isSaturate();
    }

    @Override
    public Response execute() {
        try {
            // saturate is passed to receipt fetching and is the flag's only use here; smName
            // selects which supermarket's lines form each basket.
            List<Set<Long>> baskets = DataMining.getBaskets(DataMining.getReceipts(hq, smName, saturate), smName);
            DataMining.countPairsOfMostFrequent(baskets);
            return new OkResponse();
        } catch (InsufficientDataForDataMiningException e) {
            // Insufficient data becomes a normal reply, so the caller gets a no-data response
            // rather than an error.
            return new NoDataForDataMiningResponse();
        }
    }

    @Override
    public String toString() {
        return "AssociativityOfProductTx: sm=" + smName;
    }
}
