/*
 * Checks the policies' choices directly, with no interconnect. Every policy type, asked for any of
 * 2500 client name pairs with true as the third argument, must return a byte transport. MAX_XML
 * gives XML from SM to HQ but compressed serialization from the controller and toward the
 * heartbeat.
 */
package org.dordetix.jbb.core.comm.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dordetix.jbb.core.comm.transport.TransportType;
import org.junit.Test;

/**
 * No policy passes objects by reference between interconnects, and the XML policy keeps the
 * controller and the heartbeat on compact serialization.
 */
public class TransportPolicyRulesTest {

    @Test
    public void crossingInterconnectsAlwaysUsesBytes() {
        for (TransportSelectionPolicyType type : TransportSelectionPolicyType.values()) {
            TransportSelectionPolicy policy = TransportSelectionPolicyFactory.getInstance(type);
            for (int from = 0; from < 50; from++) {
                for (int to = 0; to < 50; to++) {
                    // The policy type name labels the failing case.
                    assertTrue(type.toString(), policy.get("Client" + from, "Client" + to, true).isByte());
                }
            }
        }
    }

    @Test
    public void xmlPolicyKeepsControlTrafficSerialized() {
        TransportSelectionPolicy policy = TransportSelectionPolicyFactory.getInstance(TransportSelectionPolicyType.MAX_XML);
        assertEquals(TransportType.XML, policy.get("SM1", "HQ1", true));
        assertEquals(TransportType.SERIALIZED_COMPRESSED, policy.get("Controller", "SM1", true));
        // Here the third argument is false, and traffic to the heartbeat still gets compressed
        // serialization.
        assertEquals(TransportType.SERIALIZED_COMPRESSED, policy.get("SM1", "Leader.heartbeat", false));
    }
}
