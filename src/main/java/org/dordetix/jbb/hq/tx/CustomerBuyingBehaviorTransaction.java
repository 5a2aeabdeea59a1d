/*
 * Finds, for one supermarket, its most frequent customers and what each buys most, in two passes
 * over the same receipts: the first counts visits per customer, the second sums line quantities
 * only for the customers picked from those counts. Both rankings use the configured maximum number
 * of results, and insufficient data from DataMining yields a no-data response.
 */
package org.dordetix.jbb.hq.tx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
                // One count per receipt, so a customer with three receipts has weight 3.
                visits.add(receipt.getCustomerId());
            }
            // The same cap is used for customers and for products per customer; with 5, it asks
            // for the top 5 customers and the top 5 barcodes of each.
            int results = JbbProperties.getInstance().getMaxDataMiningResults();
            Map<Long, MultiSet<Long>> bought = new HashMap<>();
            // Seeding the map fixes which customers are tracked before the second pass; how ties
            // at the cutoff are broken is left to mostFrequent.
            for (long customerId : DataMining.mostFrequent(visits, results)) {
                bought.put(customerId, new HashMultiSet<>());
            }
            for (Receipt receipt : receipts) {
                MultiSet<Long> ofCustomer = bought.get(receipt.getCustomerId());
                // Receipts of customers outside the chosen set are skipped.
                if (ofCustomer != null) {
                    // Only lines from this supermarket's stock count, each weighted by its
                    // quantity.
                    for (ReceiptLine line : receipt.getLines().get(smName)) {
                        ofCustomer.add(line.getBarcode(), line.getQuantity());
                    }
                }
            }
            for (MultiSet<Long> ofCustomer : bought.values()) {
                // Ranks each tracked customer's barcodes; the reply is a plain OK whatever the
                // rankings are.
                DataMining.mostFrequent(ofCustomer, results);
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
