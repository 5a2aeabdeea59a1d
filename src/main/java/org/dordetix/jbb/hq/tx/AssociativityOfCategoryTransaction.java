/*
 * Builds category baskets for one supermarket: receipts come from DataMining, each is reduced to a
 * barcode set for that supermarket, every barcode is mapped through the catalogue to its product's
 * categories, and the list of category sets goes to the pair counter. Insufficient data for mining
 * yields a no-data response instead of OK.
 */
package org.dordetix.jbb.hq.tx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.tx.request.AssociativityOfCategoryRequest;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;

/**
 * Mines the latest receipts of a supermarket for how often its best-selling categories are bought
 * together.
 */
public class AssociativityOfCategoryTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;
    private final boolean saturate;

    public AssociativityOfCategoryTransaction(final HQ hq, final AssociativityOfCategoryRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
        this.saturate = incoming.isSaturate();
    }

    @Override
    public Response execute() {
        try {
            List<Set<Category>> baskets = new ArrayList<>();
            // The saturate flag only affects how receipts are fetched; the basket reduction uses
            // smName to pick this supermarket's lines.
            for (Set<Long> barcodes : DataMining.getBaskets(DataMining.getReceipts(hq, smName, saturate), smName)) {
                // A set, so a category shared by several products in one basket counts once; two
                // products both in category C add C a single time.
                Set<Category> categories = new HashSet<>();
                for (long barcode : barcodes) {
                    Product product = hq.getStorage().getProduct(barcode);
                    // Barcodes the catalogue does not know are skipped, so a basket can lose
                    // categories or end up empty.
                    if (product != null) {
                        categories.addAll(product.getCategories());
                    }
                }
                // Empty category sets are still added, so the list keeps one entry per barcode
                // basket.
                baskets.add(categories);
            }
            // Any InsufficientDataForDataMiningException thrown here or while fetching receipts
            // lands in the catch below.
            DataMining.countPairsOfMostFrequent(baskets);
            return new OkResponse();
        } catch (InsufficientDataForDataMiningException e) {
            return new NoDataForDataMiningResponse();
        }
    }

    @Override
    public String toString() {
        return "AssociativityOfCategoryTx: sm=" + smName;
    }
}
