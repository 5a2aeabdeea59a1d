/*
 * Computes shipping figures for a company and a destination zip code from a Random seeded by both
 * zip codes. Each company and zip pair therefore maps to fixed pseudo-random values instead of
 * real rates.
 */
package org.dordetix.jbb.of.calculator;

import java.math.BigDecimal;
import java.util.Random;

import org.dordetix.jbb.hq.entity.ShippingCompany;

public final class RandomShippingCostCalculator implements ShippingCostCalculator {

    private static final double COST_FACTOR = 0.75;
    private static final double TIME_FACTOR = 25;
    private static final int MAX_PRICE = 1000;
    private static final int MAX_SHIPPING_DAYS = 10;
    private static final double SHIPPING_COST_MULTIPLIER = 0.1;

    @Override
    public double getShippingFactor(ShippingCompany comp, String zipcode) {
        // Int addition of the two hash codes may wrap, which only changes the seed. Both methods
        // seed the same way, so the results repeat for a given pair.
        Random rand = new Random(comp.getZip().hashCode() + zipcode.hashCode());
        int price = rand.nextInt(MAX_PRICE);
        int shippingDays = rand.nextInt(MAX_SHIPPING_DAYS);

        // For example, price 400 and 2 days give 400 * 0.75 + 2 * 25 = 350. The result lies
        // between 0 and 999 * 0.75 + 9 * 25 = 974.25.
        return price * COST_FACTOR + shippingDays * TIME_FACTOR;
    }

    @Override
    public BigDecimal getShippingCost(ShippingCompany comp, String zipcode) {
        Random rand = new Random(comp.getZip().hashCode() + zipcode.hashCode());
        int price = rand.nextInt(100);

        // Scale 2 turns the integer draw into hundredths, so 42 becomes 0.42 and costs range from
        // 0.00 to 0.99.
        return BigDecimal.valueOf(price, 2);
    }
}
