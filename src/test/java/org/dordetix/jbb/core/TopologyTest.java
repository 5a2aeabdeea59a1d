/*
 * Builds two groups with a helper that takes alternating backend JVM ID and entity distribution
 * strings, installs them in the shared JbbProperties, and queries HQ, SM and SP placement from a
 * fresh Topology. The @After reset keeps this group info from leaking into other tests through the
 * singleton.
 */
package org.dordetix.jbb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.dordetix.jbb.infra.AgentType;
import org.dordetix.jbb.infra.BackendDescription;
import org.dordetix.jbb.infra.BackendEntitiesDistribution;
import org.dordetix.jbb.infra.Group;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Test;

/**
 * The HQ of a group goes to its first backend that declares one, else to its first backend;
 * entities are numbered across groups in the order of group and JVM IDs.
 */
public class TopologyTest {

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    /**
     * The backends array alternates JVM ID and distribution, so its length must be even;
     * backends.length / 2 is the number of backends. Each group gets exactly one TxInjector.
     */
    private static Group group(String id, String... backends) {
        Group group = new Group(id, 1, backends.length / 2);
        group.getTxInjectorList().add("TxInjector1");
        for (int i = 0; i < backends.length; i += 2) {
            group.getBackendList().add(new BackendDescription(backends[i], new BackendEntitiesDistribution(backends[i + 1])));
        }
        return group;
    }

    private static String backend(String group, String jvm) {
        return Conventions.getAgentName(group, jvm, AgentType.BACKEND);
    }

    @Test
    public void hqIsPlacedOnDeclaringBackendElseOnTheFirst() {
        // GroupB is listed first, yet GroupA gets HQ1 and SM1 to SM3 because numbering follows
        // group and JVM ID order. Within GroupA, Backend1 with SM(2) gives SM1 and SM2, and
        // Backend2 with SM(1),HQ gives SM3 and HQ1. GroupB declares no HQ, so HQ2 goes to its
        // first backend by ID, Backend1, which also holds SP1, while Backend2 gets SM4.
        JbbProperties.getInstance().setGroupInfo(Arrays.asList(
                group("GroupB", "Backend2", "SM(1)", "Backend1", "SP"),
                group("GroupA", "Backend2", "SM(1),HQ", "Backend1", "SM(2)")));
        Topology topology = new Topology();

        assertEquals("HQ1", topology.getHQforGroup("GroupA"));
        assertEquals("HQ1", topology.getHQforBackend(backend("GroupA", "Backend2")));
        // Backend1 of GroupA hosts SMs but not its group's HQ, so its HQ lookup gives null.
        assertNull(topology.getHQforBackend(backend("GroupA", "Backend1")));
        assertEquals("HQ2", topology.getHQforBackend(backend("GroupB", "Backend1")));

        assertEquals(Arrays.asList("SM1", "SM2", "SM3", "SM4"), topology.getSMnames());
        assertEquals(Arrays.asList("SM1", "SM2"), topology.getSMforBackend(backend("GroupA", "Backend1")));
        assertEquals(Arrays.asList("SM4"), topology.getSMforHQ("HQ2"));
        assertEquals("HQ1", topology.getHQNameForSM("SM3"));
        assertEquals(backend("GroupB", "Backend2"), topology.getBackendForSM("SM4"));
        assertEquals(Arrays.asList("SP1"), topology.getSPforBackend(backend("GroupB", "Backend1")));
    }
}
