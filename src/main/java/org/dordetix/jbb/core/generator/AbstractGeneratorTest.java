/*
 * Provides shared JUnit checks for generator tests: that no two objects in a collection are deeply
 * equal, and that no String field value repeats anywhere in the collection.
 */
package org.dordetix.jbb.core.generator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public abstract class AbstractGeneratorTest {

    public void testUniqueness(Collection<?> objects) {
        Set<Object> uniqueObjects = new HashSet<>();

        for (Object obj : objects) {
            Adapter adapter = new Adapter(obj);

            // Set.add returns false when a deeply equal Adapter is already present, so the first
            // duplicate fails the test.
            Assert.assertTrue("Found non-unique object", uniqueObjects.add(adapter));
        }
    }

    public void testUniqueStrings(Collection<?> objects) {
        Set<String> uniqueStrings = new HashSet<>();

        for (Object obj : objects) {
            Adapter adapter = new Adapter(obj);

            // One pool covers every object and field, so equal strings in two fields of the same
            // object also fail.
            for (String string : adapter.extractStrings()) {
                Assert.assertTrue("Found non-unique string", uniqueStrings.add(string));
            }
        }
    }
}
