package org.dordetix.jbb.core.onlinepurchase;

/**
 * Creates the OnlinePurchaseAgent used for OLP orders.
 */
public class OnlinePurchaseAgentFactory {

    /**
     * Every call returns a new RandomOnlinePurchaseAgent, so callers do not share random state.
     */
    public static OnlinePurchaseAgent getOnlinePurchaseAgent() {
        return new RandomOnlinePurchaseAgent();
    }

}
