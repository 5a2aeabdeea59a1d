package org.dordetix.jbb.core.comm.policy;

import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * All implementations of this interface should define stable decisions,
 * e.g. two pairs of agents: (X,Y) and (X,Y) have the same transport type
 * every time given their names.
 */
public interface TransportSelectionPolicy {
	/**
	 * 
	 * @param fromName
	 *            non-null agent name that creates and sends message
	 * @param toName
	 *            non-null agent name that is a receiver of the message
	 * @param spanningMultipleICs
	 *            whether the communication spans multiple ICs
	 */
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs);
}
