/*
 * Supplies the shipping cost calculator; each call returns a new RandomShippingCostCalculator,
 * which holds no state.
 */
package org.dordetix.jbb.of.calculator;

public final class ShippingCompanyCalculatorFactory {

    private ShippingCompanyCalculatorFactory() {}

    public static ShippingCostCalculator getCalculator() {
        return new RandomShippingCostCalculator();
    }
}
