package org.dordetix.jbb.core.comm;

/**
 * Drains messages using the given link.
 *
 */
public interface MessageDrainer {
	/**
	 * Drains messages through the given link.
	 */
	void drain(Uplink link);
}
