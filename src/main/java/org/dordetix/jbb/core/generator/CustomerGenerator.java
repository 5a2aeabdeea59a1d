/*
 * Builds the customer list from one seeded Random, and works out for each SM which customer ids it
 * serves. The id lists are computed from the configured count and the sorted SM names alone,
 * without looking at any generated customers.
 */
package org.dordetix.jbb.core.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.hq.entity.Customer;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Generates the customers, with ids 0 to count - 1, and splits the configured number of customers
 * over the supermarkets of the topology: customer id goes to the SM at position id modulo the
 * number of SMs in name order. Of each SM's customers the first ones are local and the remote
 * share of them, rounded, is remote.
 */
public class CustomerGenerator {

    private final JbbProperties props = JbbProperties.getInstance();

    public List<Customer> generate() {
        return generate(props.getCustomerCount(), props.getRandomSeed());
    }

    public List<Customer> generate(int count, long seed) {
        // Every field of every customer is drawn from this one Random in a fixed order, so the
        // same count and seed give the same list. Zip codes use digits and the other text uses
        // letters; every customer gets the same configured credit card limit.
        Random random = new Random(seed);
        List<Customer> customers = new ArrayList<>(count);
        for (long id = 0; id < count; id++) {
            customers.add(new Customer(id,
                    nextString(random, props.getMinCustomerNameChars(), props.getMaxCustomerNameChars()),
                    nextString(random, props.getMinAddressStreetChars(), props.getMaxAddressStreetChars()),
                    nextString(random, props.getMinAddressCityChars(), props.getMaxAddressCityChars()),
                    nextString(random, props.getMinAddressStateChars(), props.getMaxAddressStateChars()),
                    GeneratorUtil.nextString(random, props.getMinAddressZipChars(), props.getMaxAddressZipChars(),
                            GeneratorUtil.DIGITS),
                    nextString(random, props.getMinAddressCountryChars(), props.getMaxAddressCountryChars()),
                    nextString(random, props.getMinCreditCardCompanyChars(), props.getMaxCreditCardCompanyChars()),
                    props.getInitialCreditCardLimit()));
        }
        return customers;
    }

    public Collection<Long> getLocalCustomerIDsForSM(String smName) {
        return getCustomerIDsForSM(smName, true);
    }

    public Collection<Long> getRemoteCustomerIDsForSM(String smName) {
        return getCustomerIDsForSM(smName, false);
    }

    private List<Long> getCustomerIDsForSM(String smName, boolean local) {
        List<String> smNames = new ArrayList<>(new Topology().getSMnames());
        // Sorting fixes each SM's position whatever order the topology lists names in, so every
        // caller maps an SM to the same residue.
        Collections.sort(smNames);
        int position = smNames.indexOf(smName);
        // An unknown name gets no customers; this also returns before the division below when
        // there are no SMs at all.
        if (position < 0) {
            return Collections.emptyList();
        }
        int count = props.getCustomerCount();
        int smCount = smNames.size();
        // The first count % smCount positions get one extra customer. Example: 10 customers over 3
        // SMs gives position 0 3 + 1 = 4 customers, and with a remote share of 0.25 it has round(4
        // * 0.75) = 3 local ones.
        int smCustomers = count / smCount + (position < count % smCount ? 1 : 0);
        int localCustomers = Math.round(smCustomers * (1 - props.getRemoteCustomerShare()));

        List<Long> ids = new ArrayList<>();
        // Local customers are the SM's first localCustomers, and remote ones are the rest up to
        // smCustomers.
        for (int k = local ? 0 : localCustomers; k < (local ? localCustomers : smCustomers); k++) {
            // This is the k-th customer of this SM; in the example, position 0 gets local ids 0, 3
            // and 6 and remote id 9. The cast to long comes before the multiply, so the product
            // cannot overflow int.
            ids.add((long) k * smCount + position);
        }
        return ids;
    }

    private static String nextString(Random random, int minChars, int maxChars) {
        return GeneratorUtil.nextString(random, minChars, maxChars, GeneratorUtil.LETTERS);
    }
}
