package org.dordetix.jbb.core.comm.policy;

import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * Encrypts everything that leaves the IC; inside it objects are passed by
 * reference and never leave the process.
 */
public class MaxSecurityPolicy implements TransportSelectionPolicy {

	@Override
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs) {

		// The names play no part; only whether the pair spans ICs does.
		if (spanningMultipleICs) {
			return TransportType.SERIALIZED_ENCRYPTED;
		} else {
			return TransportType.PLAIN;
		}
	}

}
