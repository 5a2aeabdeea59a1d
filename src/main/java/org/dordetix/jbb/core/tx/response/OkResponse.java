package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response of a request that succeeded and has nothing else to tell.
 */
@XmlRootElement
public class OkResponse extends AbstractResponse {

	private static final long serialVersionUID = -3412894178093611257L;

	@Override
	public String toString() {
		// Fixed text, since this class declares no state of its own to show.
		return "<ok response>";
	}
}
