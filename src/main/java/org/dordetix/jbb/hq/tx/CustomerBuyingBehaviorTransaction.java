package org.dordetix.jbb.hq.tx;

import java.util.List;

import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.CustomerBuyingBehaviorRequest;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Mines the latest receipts of a supermarket for its most frequent customers and what each of them
 * buys most.
 */
public class CustomerBuyingBehaviorTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;
    private final boolean saturate;

    public CustomerBuyingBehaviorTransaction(final HQ hq, final CustomerBuyingBehaviorRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
        this.saturate = incoming.isSaturate();
    }

    @Override
    public Response execute() {
        try {
            List<Receipt> receipts = DataMining.getReceipts(hq, smName, saturate);
            MultiSet<Long> visits = new HashMultiSet<>();
            for (Receipt receipt : receipts) {
                visits.add(receipt.getCustomerId());
            }
            int results = JbbProperties.getInstance().getMaxDataMiningResults();
            for (long customerId : DataMining.mostFrequent(visits, results)) {
                MultiSet<Long> bought = new HashMultiSet<>();
                for (Receipt receipt : receipts) {
                    if (receipt.getCustomerId() == customerId) {
                        for (ReceiptLine line : receipt.getLines().get(smName)) {
                            bought.add(line.getBarcode(), line.getQuantity());
                        }
                    }
                }
                DataMining.mostFrequent(bought, results);
            }
            return new OkResponse();
        } catch (InsufficientDataForDataMiningException e) {
            return new NoDataForDataMiningResponse();
        }
    }

    @Override
    public String toString() {
        return "CustomerBuyingBehaviorTx: sm=" + smName;
    }
}
