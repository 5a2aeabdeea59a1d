/*
 * Builds a fresh policy on every call, chosen by a switch on the type. It returns a lambda that
 * validates both names before handing them to that policy.
 */
package org.dordetix.jbb.core.comm.policy;

import java.util.Objects;

/**
 * Hands out the policy of each {@link TransportSelectionPolicyType}. The
 * returned policies reject null agent names with a
 * {@link NullPointerException}.
 */
public final class TransportSelectionPolicyFactory {

	private TransportSelectionPolicyFactory() {
	}

	public static TransportSelectionPolicy getInstance(TransportSelectionPolicyType type) {
		TransportSelectionPolicy policy;
		switch (type) {
		case MAX_THROUGHPUT:
			policy = new MaxThroughputPolicy();
			break;
		case BALANCED:
			policy = new BalancedPolicy();
			break;
		case MAX_SECURITY:
			policy = new MaxSecurityPolicy();
			break;
		case MAX_XML:
			policy = new MaxXmlPolicy();
			break;
		case ALL_SERIAL:
			policy = new AllSerialPolicy();
			break;
		default:
			// A null type never reaches this branch, because switching on a null enum throws
			// NullPointerException.
			throw new IllegalArgumentException("Unknown policy type " + type);
		}
		// The policy is captured by the lambda, so every call through the returned policy uses the
		// same instance.
		return (fromName, toName, spanningMultipleICs) -> policy.get(Objects.requireNonNull(fromName, "fromName"),
				Objects.requireNonNull(toName, "toName"), spanningMultipleICs);
	}
}
