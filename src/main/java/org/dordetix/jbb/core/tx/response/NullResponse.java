/*
 * Concrete JAXB root-element response that carries no payload at all.
 */
package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response without any content.
 */
@XmlRootElement
public class NullResponse extends AbstractResponse {

	private static final long serialVersionUID = 6741966364437813518L;
	
	@Override
	public String toString() {
		// Fixed marker text, since there are no fields to render.
		return "<null response>";
	}

}
