/*
 * Builds the shipping companies from one Random created per call, so the same count and seed
 * always give the same list.
 */
package org.dordetix.jbb.core.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.dordetix.jbb.hq.entity.ShippingCompany;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Generates the shipping companies of an order fulfillment unit, with ids 0 to count - 1 and random
 * zip codes.
 */
public class ShippingCompanyGenerator {

    private final JbbProperties props = JbbProperties.getInstance();

    public List<ShippingCompany> generate() {
        return generate(props.getShippingCompanyCount(), props.getRandomSeed());
    }

    public List<ShippingCompany> generate(int count, long seed) {
        Random random = new Random(seed);
        List<ShippingCompany> companies = new ArrayList<>(count);
        for (int id = 0; id < count; id++) {
            // Each company draws only a string of digits, in id order, with the same zip length
            // bounds that customer zip codes use.
            companies.add(new ShippingCompany(id, GeneratorUtil.nextString(random, props.getMinAddressZipChars(),
                    props.getMaxAddressZipChars(), GeneratorUtil.DIGITS)));
        }
        return companies;
    }
}
