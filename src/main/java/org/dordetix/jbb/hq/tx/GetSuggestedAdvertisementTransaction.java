/*
 * Mines the latest receipts of one supermarket for an advertisement. DataMining fetches the
 * receipts and turns them into one barcode set per receipt. Execute counts categories and products
 * over those sets, picks the category seen most often, and asks DataMining for the least counted
 * products inside it. Too few receipts, or no categorised product, both end in
 * NoDataForDataMiningResponse.
 */
package org.dordetix.jbb.hq.tx;

import java.util.List;
import java.util.Set;

import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.tx.request.GetSuggestedAdvertisementRequest;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;
import org.dordetix.jbb.hq.tx.response.SuggestedAdvertisementResponse;
import org.dordetix.jbb.sm.advertisement.IssuedAdvertisement;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Suggests to a supermarket to advertise the least popular products of its best-selling category.
 */
public class GetSuggestedAdvertisementTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;

    public GetSuggestedAdvertisementTransaction(final HQ hq, final GetSuggestedAdvertisementRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
    }

    @Override
    public Response execute() {
        try {
            MultiSet<Category> categories = new HashMultiSet<>();
            MultiSet<Long> products = new HashMultiSet<>();
            // Passing false makes getReceipts throw when fewer than the configured number of
            // receipts exist. Each basket holds a barcode once, so a product counts once per
            // receipt however many were bought.
            for (Set<Long> barcodes : DataMining.getBaskets(DataMining.getReceipts(hq, smName, false), smName)) {
                for (long barcode : barcodes) {
                    Product product = hq.getStorage().getProduct(barcode);
                    // Barcodes the catalogue does not know are skipped for both counts, so every
                    // key in products resolved to a product when it was counted.
                    if (product != null) {
                        categories.addAll(product.getCategories());
                        products.add(barcode);
                    }
                }
            }
            List<Category> best = DataMining.mostFrequent(categories, 1);
            // The list is empty only when no counted product carried a category. Ties for the top
            // count fall to the order in which the entry set iterates.
            if (best.isEmpty()) {
                return new NoDataForDataMiningResponse();
            }
            Category category = best.get(0);
            MultiSet<Long> inCategory = new HashMultiSet<>();
            // For example, take baskets {1,2}, {1} and {3}, with 1 and 2 in category A and 3 in B.
            // A counts 3 and B counts 1, so A wins. inCategory gets 1 twice and 2 once, and
            // leastFrequent returns [2, 1].
            for (MultiSet.Entry<Long> entry : products.entrySet()) {
                if (hq.getStorage().getProduct(entry.getElement()).getCategories().contains(category)) {
                    inCategory.add(entry.getElement(), entry.getCount());
                }
            }
            List<Long> barcodes = DataMining.leastFrequent(inCategory,
                    JbbProperties.getInstance().getDataMiningLeastPopularProductsCount());
            return new SuggestedAdvertisementResponse(new IssuedAdvertisement(category, barcodes));
        } catch (InsufficientDataForDataMiningException e) {
            return new NoDataForDataMiningResponse();
        }
    }

    @Override
    public String toString() {
        return "GetSuggestedAdvertisementTx: sm=" + smName;
    }
}
