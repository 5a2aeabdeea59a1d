/*
 * Holds a list of requests, which JAXB writes as repeated request elements.
 */
package org.dordetix.jbb.core.comm.requests;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.Request;

/**
 * Batch of requests sent together; answered by a
 * {@link org.dordetix.jbb.core.comm.response.CompositeResponse}.
 */
@XmlRootElement
public class CompositeRequest extends AbstractRequest {
    private static final long serialVersionUID = 2079498183651524861L;

    @XmlElement(name = "request")
    private final List<Request> requests;

    /**
     * Gives JAXB an empty list to fill when unmarshalling.
     */
    private CompositeRequest() {
        // JAXB
        this(new ArrayList<Request>());
    }

    public CompositeRequest(List<Request> requests) {
        // The list is stored as passed, not copied, and getRequests returns this same list, so the
        // caller and the request share it.
        this.requests = requests;
    }

    public List<Request> getRequests() {
        return requests;
    }
}
