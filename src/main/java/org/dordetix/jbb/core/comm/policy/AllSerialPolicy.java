/*
 * Transport selection policy that returns SERIALIZED for every sender, receiver and span flag,
 * ignoring all arguments.
 */
package org.dordetix.jbb.core.comm.policy;

import org.dordetix.jbb.core.comm.transport.TransportType;

public class AllSerialPolicy implements TransportSelectionPolicy {

	@Override
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs) {
		return TransportType.SERIALIZED;
	}

}
