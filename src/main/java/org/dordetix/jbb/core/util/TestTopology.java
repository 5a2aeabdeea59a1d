/*
 * Prints a newly built Topology to standard error without asserting anything.
 */
package org.dordetix.jbb.core.util;

import org.junit.Test;
import org.dordetix.jbb.core.Topology;

public class TestTopology {
    @Test
    public void test01(){
        Topology topology = new Topology();
        System.err.println(topology);
    }
}
