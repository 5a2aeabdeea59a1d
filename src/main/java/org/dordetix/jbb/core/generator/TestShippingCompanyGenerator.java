/*
 * Checks ShippingCompanyGenerator for seed determinism, exact output size and deep uniqueness of
 * the generated companies, using the AbstractGeneratorTest helpers.
 */
package org.dordetix.jbb.core.generator;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.hq.entity.ShippingCompany;

@ComplianceTest
public class TestShippingCompanyGenerator extends AbstractGeneratorTest {

    private static final int SEED_1 = 12341234;
    private static final int SEED_2 = 87383849;
    private static final int COUNT = 10000;

    @Test
    public void testGloballyUnique() {
        // Builds COUNT companies with SEED_1 and fails on the first deeply equal pair; testUnique
        // below runs the same check through a local variable.
        testUniqueness(new ShippingCompanyGenerator().generate(COUNT, SEED_1));
    }

    @Test
    public void testStable() {
        // Two SEED_1 runs must be deeply equal and the SEED_2 run must differ from both.
        List<ShippingCompany> companies1 = new ShippingCompanyGenerator().generate(COUNT, SEED_1);
        List<ShippingCompany> companies2 = new ShippingCompanyGenerator().generate(COUNT, SEED_1);
        List<ShippingCompany> companies3 = new ShippingCompanyGenerator().generate(COUNT, SEED_2);
        Assert.assertTrue("Lists are not equal", DeepEquals.deepEquals(companies1, companies2));
        Assert.assertFalse("Lists are equal", DeepEquals.deepEquals(companies1, companies3));
        Assert.assertFalse("Lists are equal", DeepEquals.deepEquals(companies2, companies3));
    }

    @Test
    public void testSize() {
        // The returned list must hold exactly COUNT companies.
        Assert.assertEquals(COUNT, new ShippingCompanyGenerator().generate(COUNT, SEED_1).size());
    }

    @Test
    public void testUnique() {
        List<ShippingCompany> companies = new ShippingCompanyGenerator().generate(COUNT, SEED_1);

        testUniqueness(companies);
    }
}
