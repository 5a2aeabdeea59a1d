/*
 * Payload-free response marked as an XML root element so JAXB can marshal it; its type alone is
 * the message.
 */
package org.dordetix.jbb.infra.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

@XmlRootElement
public class AttachResponse extends AbstractResponse {

	private static final long serialVersionUID = 3323815778511122819L;
	
    @Override
    public String toString() {
        return "Attach me";
    }
}
