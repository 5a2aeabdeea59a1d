/*
 * Chooses the transport only from the span flag, so agent names never affect the result.
 */
package org.dordetix.jbb.core.comm.policy;

import org.dordetix.jbb.core.comm.transport.TransportType;

public class MaxThroughputPolicy implements TransportSelectionPolicy {

	@Override
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs) {

		// Example: get("A", "B", true) yields SERIALIZED, while get("A", "B", false) yields PLAIN.
		if (spanningMultipleICs) {
			return TransportType.SERIALIZED;
		} else {
			return TransportType.PLAIN;
		}
	}

}
