package org.dordetix.jbb.core.onlinepurchase;

import org.dordetix.jbb.sm.SM;

/**
 * AbstractOnlinePurchaseAgent represents OLP entity in the benchmark
 *
 *
 */
public abstract class AbstractOnlinePurchaseAgent implements OnlinePurchaseAgent {

    /**
     * Says where an online order is fulfilled relative to the HQ that receives it.
     */
    public static enum OnlineType {

        SAME_SM, SAME_HQ, DIFFERENT_HQ
    }

    /**
     * Returns SM for next fulfillment
     * @param sm HQ SM
     * @return id of SM in which OLP order should be fulfilled
     */
    @Override
    public abstract String getSM(SM sm);

    /**
     * Returns true or false whether OLP order is be fulfilled instore by SM
     *
     * @return true if order is fulfilled directly from SM
     */
    @Override
    public abstract boolean isInstorePickup();

}
