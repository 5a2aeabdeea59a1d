package org.dordetix.jbb.core.onlinepurchase;

import org.dordetix.jbb.sm.SM;

/**
 * OnlinePurchaseAgent represents OLP entity in the benchmark
 *
 *
 */
public interface OnlinePurchaseAgent {

    /**
     * Returns SM for next fulfillment
     * @param sm HQ SM
     * @return id of SM in which OLP order should be fulfilled
     */
    String getSM(SM sm);

    /**
     * Returns true or false whether OLP order is be fulfilled instore by SM
     *
     * @return true if order is fulfilled directly from SM
     */
    boolean isInstorePickup();

}
