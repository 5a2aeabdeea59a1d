package org.dordetix.jbb.core.comm;

/**
 * Client with a fixed name and default handling.
 *
 */
public class DummyClient extends AbstractConnectionClient {

	/**
	 * Creates the client with default name.
	 */
	public DummyClient() {
		// Every instance has this same name, so only one DummyClient can be linked per
		// interconnect under that name.
		super("Dummy");
	}
	
}
