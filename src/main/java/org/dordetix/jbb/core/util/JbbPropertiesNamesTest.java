/*
 * Checks that no defined property name is a dotted prefix of another, for example "a.b" alongside
 * "a.b.c", and fails listing the shorter names.
 */
package org.dordetix.jbb.core.util;

import java.util.TreeSet;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.util.JbbProperties;

public class JbbPropertiesNamesTest {

    @Test
    public void testDefinedPropNames() {
        String base = null;
        TreeSet<String> badKeys = new TreeSet<String>();
        // Sorting places a name's dotted extensions after it. base holds the last name not itself
        // flagged, so "x.y" followed by "x.y.z" flags "x.y".
        TreeSet<String> sortedKeys = new TreeSet<String>(JbbProperties.getPropDefs().keySet());

        for (String current : sortedKeys) {
            if ((base != null) && (current.startsWith(base + "."))) {
                badKeys.add(base);
                System.err.println(current + " starts with other property name " + base);
                // base is left unchanged, so several extensions of one name all compare against
                // that same name.
                continue;
            }
            base = current;
        }

        if (!badKeys.isEmpty()) {
            System.err.println("Please consider renaming the following properties: " + badKeys);
            Assert.fail("Bad specjbb property names: " + badKeys);
        }

    }

}
