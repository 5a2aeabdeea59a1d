/*
 * Rates a shipping company for a destination zip in two ways: a comparable score and a monetary
 * cost.
 */
package org.dordetix.jbb.of.calculator;

import java.math.BigDecimal;

import org.dordetix.jbb.hq.entity.ShippingCompany;

public interface ShippingCostCalculator {

    double getShippingFactor(ShippingCompany comp, String toZip);

    BigDecimal getShippingCost(ShippingCompany comp, String toZip);
}
