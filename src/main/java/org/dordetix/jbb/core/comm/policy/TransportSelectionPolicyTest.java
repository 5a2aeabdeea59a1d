/*
 * Compliance test that builds a policy for each TransportSelectionPolicyType through the factory
 * and checks three contracts on it, in this order. A null sender or receiver name must raise
 * NullPointerException. Results must never be null over 100 generated client names in both span
 * modes. Decisions must be stable across repeated calls. All checks share the name list that is
 * rebuilt before each test.
 */
package org.dordetix.jbb.core.comm.policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.comm.transport.TransportType;

@ComplianceTest
public class TransportSelectionPolicyTest {
	private List<String> strings;

	@Before
	public void setUp() {
		// Fills the list with "Client0" through "Client99".
		strings = new ArrayList<>();
		for (int c = 0; c < 100; c++) {
			strings.add("Client" + c);
		}
	}

	@Test
	public void test() {
		for (TransportSelectionPolicyType type : TransportSelectionPolicyType
				.values()) {
			TransportSelectionPolicy policy = TransportSelectionPolicyFactory
					.getInstance(type);

			testNPE(policy);
			testNotNull(policy);
			testStability(policy);
		}
	}


	/**
	 * Records the answer for all 100 × 100 × 2 = 20000 combinations, then replays 10000 random
	 * triples and requires the same type each time; keys join the names and the flag with spaces,
	 * for example "Client3 Client7 true".
	 */
	private void testStability(TransportSelectionPolicy policy) {
		Map<String, TransportType> types = new HashMap<>();
		for (String client1 : strings) {
			for (String client2 : strings) {
				for (Boolean spans : new Boolean[] { true, false }) {
					TransportType type = policy.get(client1, client2, spans);
					types.put(client1 + " " + client2 + " " + spans, type);
				}
			}
		}

		// The unseeded Random samples different triples on each run, but every sampled triple
		// already has an entry in the map.
		Random random = new Random();
		for (int c = 0; c < 10000; c++) {
			String c1 = strings.get(random.nextInt(strings.size()));
			String c2 = strings.get(random.nextInt(strings.size()));
			boolean spans = random.nextBoolean();
			
			TransportType actual = policy.get(c1, c2, spans);
			TransportType expected = types.get(c1 + " " + c2 + " " + spans);

			Assert.assertEquals(expected, actual);
		}

	}

	private void testNotNull(TransportSelectionPolicy policy) {
		for (String client1 : strings) {
			for (String client2 : strings) {
				Assert.assertNotNull(policy.get(client1, client2, true));
				Assert.assertNotNull(policy.get(client1, client2, false));
			}
		}
	}

	/**
	 * Each call must throw; Assert.fail raises an assertion error that the NPE catch does not
	 * swallow, so accepting a null name fails the test. The non-null partner is an empty string,
	 * so the null alone has to trigger the exception.
	 */
	private void testNPE(TransportSelectionPolicy policy) {
		try {
			policy.get(null, null, false);
			Assert.fail("Did not throw NPE");
		} catch (NullPointerException e) {
		}

		try {
			policy.get("", null, false);
			Assert.fail("Did not throw NPE");
		} catch (NullPointerException e) {
		}

		try {
			policy.get(null, "", false);
			Assert.fail("Did not throw NPE");
		} catch (NullPointerException e) {
		}

	}
}
