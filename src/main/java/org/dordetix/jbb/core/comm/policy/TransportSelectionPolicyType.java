/*
 * Enumerates the selectable transport selection policies; the compliance test resolves each one
 * through TransportSelectionPolicyFactory.
 */
package org.dordetix.jbb.core.comm.policy;

public enum TransportSelectionPolicyType {
	MAX_THROUGHPUT,
	BALANCED,
	MAX_SECURITY,
	MAX_XML,
	ALL_SERIAL
}
