/*
 * Returns XML for every pair except when either endpoint name is in a fixed exception set, which
 * then gets SERIALIZED_COMPRESSED; the span flag is ignored.
 */
package org.dordetix.jbb.core.comm.policy;

import java.util.HashSet;
import java.util.Set;

import org.dordetix.jbb.core.comm.transport.TransportType;

public class MaxXmlPolicy implements TransportSelectionPolicy {
	/**
	 * Names are matched exactly and case-sensitively against both sender and receiver;
	 * double-brace initialization makes this an anonymous HashSet subclass, hence its own
	 * serialVersionUID.
	 */
	private static final Set<String> EXCEPTIONS = new HashSet<String>() {
		private static final long serialVersionUID = 2425693049933053754L;
		{
			add("Controller");
			add("Leader.heartbeat");
		}
	};

	
	@Override
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs) {
		
		// One matching side is enough: ("Controller", "Client3") yields SERIALIZED_COMPRESSED.
		if(EXCEPTIONS.contains(fromName) || EXCEPTIONS.contains(toName)) {
			return TransportType.SERIALIZED_COMPRESSED;
		} else {
			return TransportType.XML;
		}
	}

}
