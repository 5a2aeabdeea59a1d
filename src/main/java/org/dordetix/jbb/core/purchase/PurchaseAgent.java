package org.dordetix.jbb.core.purchase;

import java.util.Collection;
import java.util.List;

import org.dordetix.jbb.hq.entity.CustomerProfile;

/**
 * PurchaseAgent is an iterator that is capable to emit user specific arbitrary
 * distribution of barcodes.
 * 
 */
public interface PurchaseAgent {

    /**
     * Returns the products for one purchase, chosen with this agent's distribution.
     */
    Collection<PurchaseItem> getNextProducts(CustomerProfile profile);

    int getPurchaseSize();

    void updateHotness(List<Long> hotBarcodes, int newHotSetSize);

    /**
     * Define how products should be randomized for a purchase agent.
     * 
     * 
     */
    public static enum Type {
        /**
         * Each value selects one barcode distribution strategy for purchases.
         */
        UNIFORM_BIAS, SIN_CURVE_BIAS, ARRAY_BASED, ARRAY_BASED_HOT, PARETO_BIAS, CUSTOMER_SPECIFIC
    }

}
