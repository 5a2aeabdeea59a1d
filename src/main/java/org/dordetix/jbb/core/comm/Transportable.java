package org.dordetix.jbb.core.comm;

import java.io.Serializable;

import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * Every transported object should extend this interface.
 *
 */
public interface Transportable extends Serializable {
	/**
	 * Hint for transport about recommended serialization.
	 * 
	 * @return serialization type
	 */
	TransportType getTransportHint();
}
