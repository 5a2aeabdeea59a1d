/*
 * Uninstantiable factory whose one method returns a new BasicDiscountAgent on every call.
 */
package org.dordetix.jbb.sm.discount;

public class DiscountAgentFactory {
    private DiscountAgentFactory(){
    }
    public static DiscountAgent createDiscountAgent() {
        return new BasicDiscountAgent();
    }
}
