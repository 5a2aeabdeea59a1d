/*
 * Abstract JAXB root-element base for failure responses, adding only a serialization id to its
 * parent.
 */
package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

@XmlRootElement
public abstract class FailedResponse extends AbstractResponse {

	private static final long serialVersionUID = -5475714927770385204L;

}
