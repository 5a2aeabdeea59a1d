package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request that was turned away without being executed, for example because its pool was full.
 */
@XmlRootElement
public class RejectedResponse extends FailedResponse {

	private static final long serialVersionUID = 3956407112869216434L;

	@Override
	public String toString() {
		// This class declares no fields, so the text is fixed.
		return "<rejected response>";
	}
}
