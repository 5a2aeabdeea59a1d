/*
 * Checks CustomerGenerator: the same seed yields deeply equal lists and a different seed a
 * different list, the requested count is returned, and the per-SM local and remote customer ID
 * sets together match the default generation in size while never overlapping.
 */
package org.dordetix.jbb.core.generator;

import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.collections.MultiMap;
import org.dordetix.jbb.hq.entity.Customer;

@ComplianceTest
public class TestCustomerGenerator extends AbstractGeneratorTest{

    private static final int COUNT = 10000;
    private static final long SEED_1 = 245123413;
    private static final long SEED_2 = 239591890;

    @Test
    public void testStability(){
        // Two fresh generators with SEED_1 must agree and the SEED_2 run must differ from both, so
        // a generator that ignored its seed fails.
        List<Customer> list1 = new CustomerGenerator().generate(COUNT, SEED_1);
        List<Customer> list2 = new CustomerGenerator().generate(COUNT, SEED_1);
        List<Customer> list3 = new CustomerGenerator().generate(COUNT, SEED_2);

        Assert.assertTrue("Results are not equal", DeepEquals.deepEquals(list1, list2));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list1, list3));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list2, list3));
    }

    @Test
    public void testSize() {
        Assert.assertEquals(COUNT, new CustomerGenerator().generate(COUNT, SEED_1).size());
    }

    @Test
    public void testDistribution() {
        Topology topology = new Topology();
        CustomerGenerator cg = new CustomerGenerator();
        int totalRemote = 0;
        int totalLocal = 0;
        // Sums local and remote ID counts over every SM name of a fresh Topology; the sum must
        // equal the size of the no-argument generate() result.
        for (String smName : topology.getSMnames()) {
            totalLocal += cg.getLocalCustomerIDsForSM(smName).size();
            totalRemote += cg.getRemoteCustomerIDsForSM(smName).size();
        }

        System.err.println("Local:Remote = " + totalLocal + ":" + totalRemote);
        Assert.assertEquals(totalRemote + totalLocal, cg.generate().size());
    }

    @Test
    public void testDisjoint() {
        Topology topology = new Topology();
        CustomerGenerator cg = new CustomerGenerator();
        MultiMap<String, Long> customers = new HashMultiMap<>();
        for (String smName : topology.getSMnames()) {
            // Each SM contributes two buckets, keyed by its name plus .local or .remote, so N SMs
            // give 2N keys that are compared pairwise.
            customers.putAll(smName+".local", cg.getLocalCustomerIDsForSM(smName));
            customers.putAll(smName+".remote", cg.getRemoteCustomerIDsForSM(smName));
        }

        for (String key1 : customers.keySet()) {
            for (String key2 : customers.keySet()) {
                if (!key1.equals(key2)) {
                    HashSet<Long> set1 = new HashSet<>(customers.get(key1));
                    HashSet<Long> set2 = new HashSet<>(customers.get(key2));

                    // removeAll returns true only when it removed something, i.e. the copies share
                    // an element; e.g. {1,2} against {2,3} fails on the shared 2.
                    Assert.assertFalse(key1 + " and " + key2 + " are intersecting", set1.removeAll(set2));
                    Assert.assertFalse(key1 + " and " + key2 + " are intersecting", set2.removeAll(set1));
                }
            }
        }
    }
}
