/*
 * Response that bundles other responses. Each one is written as a "response" element, and the list
 * is stored and returned as given, without a copy.
 */
package org.dordetix.jbb.core.comm.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.core.comm.Response;

/**
 * Responses to a {@link org.dordetix.jbb.core.comm.requests.CompositeRequest}.
 */
@XmlRootElement
public class CompositeResponse extends AbstractResponse {
    private static final long serialVersionUID = -4513931297164245283L;

    @XmlElement(name = "response")
    private final List<Response> responses;

    /**
     * Starts with an empty ArrayList rather than null, so an unmarshalled response with no
     * response elements still returns a list.
     */
    private CompositeResponse() {
        // JAXB
        this(new ArrayList<Response>());
    }

    public CompositeResponse(List<Response> responses) {
        this.responses = responses;
    }

    public List<Response> getResponses() {
        return responses;
    }
}
