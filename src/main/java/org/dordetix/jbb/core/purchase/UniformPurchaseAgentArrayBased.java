/*
 * Picks barcodes with a uniform random index over the whole inherited barcode list.
 */
package org.dordetix.jbb.core.purchase;

import org.dordetix.jbb.util.random.UniformRandom;

public class UniformPurchaseAgentArrayBased extends PurchaseAgentArrayBased {
    public UniformPurchaseAgentArrayBased() {
        random = new UniformRandom(0, barcodes.size() - 1);
    }
}
