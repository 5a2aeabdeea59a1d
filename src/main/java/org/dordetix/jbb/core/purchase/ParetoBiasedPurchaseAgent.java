package org.dordetix.jbb.core.purchase;

import org.dordetix.jbb.util.random.ParetoRandom;

/**
 * ParetoBiasedPurchaseAgent class emits purchase list where barcodes are right
 * skewed. Truly random distribution is achieved through usage of specified
 * array of random items.
 */
public class ParetoBiasedPurchaseAgent extends PurchaseAgentArrayBased {

    /**
     * Indexes run from 0 to size minus 1, so every pick is a valid list position, with lower
     * indexes skewed more likely.
     */
    public ParetoBiasedPurchaseAgent() {
        random = new ParetoRandom(0, barcodes.size() - 1);
    }

}
